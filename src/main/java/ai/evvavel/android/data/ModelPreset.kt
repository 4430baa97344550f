/*
 * Holds one selectable model endpoint: display labels, base URL, default model, bridge flag.
 */
package ai.evvavel.android.data

data class ModelPreset(
    val id: String,
    val title: String,
    val badge: String,
    val baseUrl: String,
    val defaultModel: String,
    val isDesktopBridge: Boolean = false,
    val subtitle: String
)
