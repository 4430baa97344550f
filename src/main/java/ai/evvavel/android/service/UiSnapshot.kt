/*
 * Holds a screen's package, size and node summaries, and turns them into a line-per-node text
 * digest or finds the label of the node nearest a point.
 */
package ai.evvavel.android.service

import kotlin.math.abs

data class UiSnapshot(
    val packageName: String,
    val screenW: Int,
    val screenH: Int,
    val nodes: List<UiNodeSummary>,
) {
    /** 注入文本提示，告诉模型当前可交互元素 */
    fun toPromptDigest(): String {
        if (nodes.isEmpty()) return "（当前页面未暴露无障碍控件，请根据截图坐标操作）"
        return nodes.joinToString("\n") { n ->
            val tag = if (n.editable) "输入框" else if (n.clickable) "可点" else n.role
            "#${n.index} [$tag] \"${n.label}\" @(${n.cx}, ${n.cy})"
        }
    }

    /** 根据归一化坐标找最近的元素名 */
    fun labelNear(xNorm: Int, yNorm: Int): String {
        val best = nodes.minByOrNull { (it.cx - xNorm).let(::abs) + (it.cy - yNorm).let(::abs) }
        // An empty node list or a Manhattan distance over 120 returns an empty label; for example,
        // a node at (500, 300) and a point at (560, 350) are 110 apart, so that node's label is
        // returned.
        return if (best != null && (abs(best.cx - xNorm) + abs(best.cy - yNorm)) <= 120) best.label else ""
    }
}
