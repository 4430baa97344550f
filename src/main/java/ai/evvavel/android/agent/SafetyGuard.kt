/*
 * Decides whether an action needs manual confirmation under the given ConfirmPolicy by
 * substring-matching keyword lists against the lowercased target label, returning a prompt text or
 * null.
 */
package ai.evvavel.android.agent

import ai.evvavel.android.data.ConfirmPolicy

/** 操作级确认：高风险关键词在「标准 / 严格」模式下强制人工确认。 */
object SafetyGuard {

    private val HIGH_RISK_KEYWORDS = listOf(
        "",
        "", "", "", "", "",
        "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "",
    )

    private val STRICT_EXTRA_KEYWORDS = listOf(
        "",
        "", "", "", "", "", "", "",
        "",
    )

    /** 返回 null 表示无需确认；否则返回说明文案 */
    fun needsConfirmation(action: MobileAction, policy: ConfirmPolicy, targetLabel: String = ""): String? {
        if (policy == ConfirmPolicy.OFF) return null
        val labelLower = targetLabel.lowercase()
        when (action) {
            is MobileAction.Tap,
            is MobileAction.DoubleTap,
            is MobileAction.LongPress -> {
                // Only the label is lowercased, so only lowercase keywords can ever match.
                for (k in HIGH_RISK_KEYWORDS) if (labelLower.contains(k)) {
                    // 标签为空时用动作描述代替
                    return "" + (if (targetLabel.isBlank()) action.describeZh() else targetLabel) + ""
                }
                // STRICT checks its extra keywords after the shared list, so every non-OFF policy
                // checks the shared list.
                if (policy == ConfirmPolicy.STRICT) {
                    for (k in STRICT_EXTRA_KEYWORDS) {
                        if (labelLower.contains(k)) return "" + targetLabel + ""
                    }
                }
            }
            is MobileAction.TypeText -> {
                // Under STRICT, text input needs confirmation only when it contains a newline.
                if (policy == ConfirmPolicy.STRICT && action.text.contains("\n")) return "严格模式确认：多行输入内容"
            }
            else -> {}
        }
        // Other action types, and taps with no keyword hit, need no confirmation.
        return null
    }
}
