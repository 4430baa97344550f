/*
 * The accessibility service the agent works through: it reports when the system has connected it,
 * turns the active window into a UiSnapshot (coordinates normalised to 0-1000, password fields
 * skipped) and performs MobileActions as gestures, text input, global actions or app launches.
 */
package ai.evvavel.android.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.graphics.Rect
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import ai.evvavel.android.agent.MobileAction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class EvvaVelAccessibilityService : AccessibilityService() {

    companion object {
        private val _connected = MutableStateFlow(false)
        val connected: StateFlow<Boolean> = _connected

        /** The connected service, or null while the user has not enabled it. */
        @Volatile
        var instance: EvvaVelAccessibilityService? = null
            private set
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        _connected.value = true
    }

    override fun onDestroy() {
        instance = null
        _connected.value = false
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    fun snapshot(): UiSnapshot {
        val metrics = resources.displayMetrics
        val w = metrics.widthPixels.coerceAtLeast(1)
        val h = metrics.heightPixels.coerceAtLeast(1)
        val root = rootInActiveWindow
        val nodes = mutableListOf<UiNodeSummary>()
        fun walk(n: AccessibilityNodeInfo) {
            val label = (n.text ?: n.contentDescription ?: "").toString().trim()
            if (!n.isPassword && (label.isNotEmpty() || n.isClickable || n.isEditable)) {
                val r = Rect()
                n.getBoundsInScreen(r)
                val role = n.className?.toString()?.substringAfterLast('.') ?: ""
                nodes += UiNodeSummary(nodes.size, label, role, r.centerX() * 1000 / w, r.centerY() * 1000 / h, n.isClickable, n.isEditable)
            }
            for (i in 0 until n.childCount) n.getChild(i)?.let(::walk)
        }
        root?.let(::walk)
        return UiSnapshot(root?.packageName?.toString() ?: "", w, h, nodes)
    }

    /** Performs [action]; its coordinates are normalised to 0-1000 of [snapshot]'s screen. */
    fun perform(action: MobileAction, snapshot: UiSnapshot): Boolean {
        fun px(x: Int) = x * snapshot.screenW / 1000f
        fun py(y: Int) = y * snapshot.screenH / 1000f
        return when (action) {
            is MobileAction.Tap -> gesture(stroke(px(action.x), py(action.y), px(action.x), py(action.y), 0, 50))
            is MobileAction.DoubleTap -> gesture(
                stroke(px(action.x), py(action.y), px(action.x), py(action.y), 0, 50),
                stroke(px(action.x), py(action.y), px(action.x), py(action.y), 150, 50),
            )
            is MobileAction.LongPress -> gesture(stroke(px(action.x), py(action.y), px(action.x), py(action.y), 0, 800))
            is MobileAction.Swipe -> gesture(stroke(px(action.x1), py(action.y1), px(action.x2), py(action.y2), 0, 400))
            is MobileAction.Scroll -> {
                val (x1, y1, x2, y2) = when (action.direction) {
                    "up" -> listOf(500, 300, 500, 700)
                    "left" -> listOf(200, 500, 800, 500)
                    "right" -> listOf(800, 500, 200, 500)
                    else -> listOf(500, 700, 500, 300)
                }
                gesture(stroke(px(x1), py(y1), px(x2), py(y2), 0, 400))
            }
            is MobileAction.TypeText -> {
                val field = rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
                val args = Bundle().apply {
                    putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, action.text)
                }
                field?.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args) == true
            }
            is MobileAction.OpenApp -> openApp(action.target)
            is MobileAction.Back -> performGlobalAction(GLOBAL_ACTION_BACK)
            is MobileAction.Home -> performGlobalAction(GLOBAL_ACTION_HOME)
            is MobileAction.Recents -> performGlobalAction(GLOBAL_ACTION_RECENTS)
            else -> false
        }
    }

    private fun stroke(x1: Float, y1: Float, x2: Float, y2: Float, start: Long, duration: Long) =
        GestureDescription.StrokeDescription(Path().apply { moveTo(x1, y1); lineTo(x2, y2) }, start, duration)

    private fun gesture(vararg strokes: GestureDescription.StrokeDescription): Boolean {
        val builder = GestureDescription.Builder()
        strokes.forEach { builder.addStroke(it) }
        return dispatchGesture(builder.build(), null, null)
    }

    /** Launches the app whose label or package name is [target]. */
    private fun openApp(target: String): Boolean {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val match = packageManager.queryIntentActivities(launcher, 0).firstOrNull {
            it.activityInfo.packageName == target || it.loadLabel(packageManager).toString() == target
        } ?: return false
        val intent = packageManager.getLaunchIntentForPackage(match.activityInfo.packageName) ?: return false
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }
}
