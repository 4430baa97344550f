/*
 * Forwards each new EvvaVelSettings value, with the captured store and mutable settings state, to
 * updateSettings, so this object fits any one-argument settings callback.
 */
package ai.evvavel.android.ui

import ai.evvavel.android.data.EvvaVelSettings
import ai.evvavel.android.data.SettingsStore
import androidx.compose.runtime.MutableState

/**
 * 文件职责：实现 Kotlin lambda 表达式的具体逻辑。
 */
internal class ModelsTabSaveAction(
    private val store: SettingsStore,
    private val settings: MutableState<EvvaVelSettings>
) : Function1<EvvaVelSettings, Unit> {
    override fun invoke(s: EvvaVelSettings) {
        updateSettings(store, settings, s)
    }
}
