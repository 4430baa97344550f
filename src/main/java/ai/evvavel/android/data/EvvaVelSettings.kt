package ai.evvavel.android.data

/** App settings as SettingsStore keeps them. */
data class EvvaVelSettings(
    val presetId: String,
    val baseUrl: String,
    val model: String,
    val apiKey: String,
    val desktopBridgeUrl: String,
    val desktopBridgePin: String,
    val confirmPolicy: ConfirmPolicy,
    val maxSteps: Int,
    val voiceReplies: Boolean,
)
