/*
 * Renders an amber-bordered card that shows a pending action's summary and two equal-width
 * buttons. Each button passes the user's decision straight to
 * MobileAgentEngine.resolveConfirmation: true to proceed, false to refuse. The composable keeps no
 * state of its own.
 */
package ai.evvavel.android.ui

import ai.evvavel.android.agent.MobileAgentEngine
import ai.evvavel.android.agent.PendingConfirmation
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 待确认操作的安全确认卡片，可确认继续或拒绝。 */
@Composable
fun PendingConfirmationItem(
    pending: PendingConfirmation
) {
    // One shape serves both the border and the card, so the 1.5 dp outline follows the card's 16
    // dp rounded corners instead of drawing square corners over them.
    val shape = RoundedCornerShape(16.dp)
    Card(
        modifier = Modifier.border(1.5.dp, Color(0xFFF59E0B), shape),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFFBEB))
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = "需要你的安全确认",
                color = Color(0xFF92400E),
                fontWeight = FontWeight.Bold
            )
            // Only the summary field of the pending confirmation is displayed.
            Text(pending.summary, color = Color(0xFF78350F), fontSize = 13.5.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Weight 1f on both buttons splits the row's width evenly between them, after the
                // 10 dp gap.
                Button(
                    onClick = { MobileAgentEngine.resolveConfirmation(true) },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("确认继续")
                }
                // The outlined style gives refusal less visual weight than the filled confirm
                // button.
                OutlinedButton(
                    onClick = { MobileAgentEngine.resolveConfirmation(false) },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("拒绝")
                }
            }
        }
    }
}
