package ai.evvavel.android

import ai.evvavel.android.agent.MobileAgentEngine
import ai.evvavel.android.data.ConfirmPolicy
import ai.evvavel.android.service.FloatingOverlayService
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings

/**
 * The app's start (not a test; see README): starts the stand-ins in stubs/, creates the two services
 * as the system would, launches MainActivity, types the task given as -Devvavel.task, confirms what
 * SafetyGuard asks, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class EvvaVelStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun printScreen(title: String) {
        println("==== $title ====")
        compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().forEach { node ->
            val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
            println(texts.joinToString(" | "))
        }
    }

    @Test
    fun start() {
        Stubs.prepareApp(Stubs.settings(ConfirmPolicy.HIGH_RISK))
        Stubs.connectService("蓝牙", "Wi-Fi", "显示")
        ShadowSettings.setCanDrawOverlays(true)
        Robolectric.buildService(FloatingOverlayService::class.java).create().startCommand(0, 1)
        ActivityScenario.launch(MainActivity::class.java)
        printScreen("首页")
        compose.onNode(hasScrollAction()).performScrollToNode(hasSetTextAction())
        compose.onNode(hasSetTextAction()).performTextInput(System.getProperty("evvavel.task") ?: "点击蓝牙")
        compose.onNodeWithText("发送手机任务").performClick()
        while (Stubs.awaitState { !it.running || it.pendingConfirm != null }.running) {
            val confirmed = MobileAgentEngine.state.value.pendingConfirm
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("确认继续"))
            printScreen("安全确认")
            compose.onNodeWithText("确认继续").performClick()
            Stubs.awaitState { !it.running || it.pendingConfirm !== confirmed }
        }
        val end = MobileAgentEngine.state.value
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(end.answerText ?: end.error ?: "", substring = true))
        printScreen("任务结束")
    }
}
