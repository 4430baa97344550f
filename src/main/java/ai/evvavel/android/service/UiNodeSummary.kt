package ai.evvavel.android.service

/** 一条候选元素的关键信息（用于喂给模型） */
data class UiNodeSummary(
    val index: Int,
    val label: String,        // 文字 / 描述
    val role: String,
    val cx: Int,
    val cy: Int,
    val clickable: Boolean,
    val editable: Boolean,
)
