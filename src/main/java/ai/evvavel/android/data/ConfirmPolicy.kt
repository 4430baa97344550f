package ai.evvavel.android.data

/** How often SafetyGuard asks before an action: never, on high-risk targets, or strictly. */
enum class ConfirmPolicy(val code: String) {
    OFF("off"),
    HIGH_RISK("high-risk"),
    STRICT("strict");

    companion object {
        /** An unknown or missing code gives the standard HIGH_RISK policy. */
        fun fromCode(code: String?): ConfirmPolicy = entries.firstOrNull { it.code == code } ?: HIGH_RISK
    }
}
