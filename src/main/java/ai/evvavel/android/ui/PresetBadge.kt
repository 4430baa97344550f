/*
 * Shows a preset's badge as small padded text, colored OkGreen for desktop-bridge presets and
 * AccentBlue for every other preset.
 */
package ai.evvavel.android.ui

import ai.evvavel.android.data.ModelPreset

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun PresetBadge(preset: ModelPreset) {
    Text(
        preset.badge,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = if (preset.isDesktopBridge) OkGreen else AccentBlue,
        fontSize = 11.sp,
    )
}
