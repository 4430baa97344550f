/*
 * Draws the contents of a button row: a 16dp sparkle icon, a 6dp gap, then a label that switches
 * between a turn-off wording and a turn-on wording depending on overlayRunning.
 */
package ai.evvavel.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HomeTabOverlayButtonIcon(
    private val overlayRunning: Boolean,
    ) {
    @Composable
    operator fun invoke(button: RowScope) {
        // The content description is null, so accessibility services skip the icon and the text
        // label alone describes the button.
        Icon(
            imageVector = Icons.Default.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        // The flag is fixed at construction, so the label changes only when a new instance is
        // built with a different value.
        Text(
            text = if (overlayRunning) "关闭桌面悬浮球" else "开启星桥悬浮球",
        )
    }
}
