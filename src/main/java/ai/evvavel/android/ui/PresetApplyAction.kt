/*
 * Applies a model preset to a settings draft when invoked as a plain function; it always replaces
 * presetId but keeps the draft's baseUrl and model for desktop-bridge presets.
 */
package ai.evvavel.android.ui

import ai.evvavel.android.data.EvvaVelSettings
import ai.evvavel.android.data.ModelPreset

import androidx.compose.runtime.MutableState

internal class PresetApplyAction(
    private val preset: ModelPreset,
    private val draft: MutableState<EvvaVelSettings>,
) : () -> Unit {
    override fun invoke() {
        draft.value = draft.value.copy(
            presetId = preset.id,
            baseUrl = if (preset.isDesktopBridge) draft.value.baseUrl else preset.baseUrl,
            model = if (preset.isDesktopBridge) draft.value.model else preset.defaultModel,
        )
    }
}
