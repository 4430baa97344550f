/*
 * Models each step the agent can take as a sealed set of variants: coordinate gestures, singleton
 * navigation keys, and text-bearing steps. describeZh turns every variant into a short Chinese
 * label, and because its when is exhaustive, any new variant needs a branch there.
 */
package ai.evvavel.android.agent

/**
 * The actions the agent may perform.
 */
sealed class MobileAction {
    data class Tap(val x: Int, val y: Int) : MobileAction()
    data class DoubleTap(val x: Int, val y: Int) : MobileAction()
    data class LongPress(val x: Int, val y: Int) : MobileAction()
    data class Swipe(val x1: Int, val y1: Int, val x2: Int, val y2: Int) : MobileAction()
    /**
     * Direction is free text; only up, down, left and right get fixed labels, and any other value
     * is shown as given.
     */
    data class Scroll(val direction: String) : MobileAction()
    /**
     * describeZh shows at most the first 24 characters of this text.
     */
    data class TypeText(val text: String) : MobileAction()
    data class OpenApp(val target: String) : MobileAction()
    data object Back : MobileAction()
    data object Home : MobileAction()
    data object Recents : MobileAction()
    data class Wait(val ms: Int) : MobileAction()
    data class Say(val text: String) : MobileAction()
    /**
     * Unlike Say, describeZh shows a fixed card label here, not this text.
     */
    data class Answer(val text: String) : MobileAction()
    data class Done(val summary: String) : MobileAction()

    /** Short Chinese description of the action. */
    fun describeZh(): String = when (this) {
        is Tap -> "点击 ($x, $y)"
        is DoubleTap -> "双击 ($x, $y)"
        is LongPress -> "长按 ($x, $y)"
        is Swipe -> "滑动 ($x1,$y1) → ($x2,$y2)"
        is Scroll -> when (direction) {
            "up" -> "向上滚动"
            "down" -> "向下滚动"
            "left" -> "向左滑动"
            "right" -> "向右滑动"
            else -> "滚动 $direction"
        }
        is TypeText -> "输入「${text.take(24)}」"
        is OpenApp -> "打开「$target」"
        is Back -> "返回上一页"
        is Home -> "返回桌面"
        is Recents -> "打开最近任务"
        is Wait -> "等待 ${ms}ms"
        is Say -> text
        is Answer -> "展示回复卡片"
        is Done -> "完成：$summary"
    }
}
