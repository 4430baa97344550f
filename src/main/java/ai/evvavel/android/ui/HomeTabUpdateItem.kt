/*
 * Renders one lazy-list entry announcing an available update as a bordered, light-blue card with a
 * version heading, the release notes and two buttons. The card only displays the offer it was
 * constructed with and decides nothing itself. Both buttons hand the user's choice back through
 * the constructor callbacks: accepting passes the whole offer, while dismissing passes only its
 * version string.
 */
package ai.evvavel.android.ui

import ai.evvavel.android.agent.UpdateOffer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class HomeTabUpdateItem(
    private val updateOffer: UpdateOffer,
    private val onClickUpdate: (UpdateOffer) -> Unit,
    private val onDismissUpdate: (String) -> Unit,
    ) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The border and the card shape use the same 16dp corner radius so the outline follows the
        // rounded edges; changing one without the other would make the stroke cut across the
        // corners.
        Card(
            modifier = Modifier.border(1.2.dp, Color(0xFF93C5FD), RoundedCornerShape(16.dp)),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFEFF6FF)),
        ) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The version is appended after a literal "v", so a version of 2.1.0 shows as
                // v2.1.0, and a value that already starts with v would show it twice.
                Text(
                    text = "发现星桥新版本 v${updateOffer.version}",
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.5.sp,
                    color = Color(0xFF1E40AF),
                )
                Text(
                    text = updateOffer.notes,
                    color = Color(0xFF334155),
                    fontSize = 12.5.sp,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // weight(1f) gives this button all the row width left over after the dismiss
                    // button takes its natural size.
                    Button(
                        onClick = { onClickUpdate(updateOffer) },
                        modifier = Modifier.weight(1f),
                        content = { Text("立即更新") },
                    )
                    // Only the version string is passed back, so the receiver can tell which offer
                    // was dismissed by its version alone.
                    OutlinedButton(
                        onClick = { onDismissUpdate(updateOffer.version) },
                        content = { Text("忽略") },
                    )
                }
            }
        }
    }
}
