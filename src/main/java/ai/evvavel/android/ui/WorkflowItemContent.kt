/*
 * Renders one workflow from a list as a white, rounded card inside a lazy list item. It reads the
 * workflow by its position, then lays out a header row with the name and a run button above the
 * list of steps. Button taps are passed back through onRun, and the composable keeps no state of
 * its own.
 */
package ai.evvavel.android.ui

import ai.evvavel.android.data.MobileWorkflow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Card for the workflow at [index]: its name with a run button, followed by its numbered steps.
 */
@Composable
internal fun LazyItemScope.WorkflowItemContent(
    items: List<MobileWorkflow>,
    index: Int,
    onRun: (MobileWorkflow) -> Unit
) {
    // Throws IndexOutOfBoundsException unless index lies in 0 until items.size.
    val workflow: MobileWorkflow = items[index]
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // SpaceBetween pins the name to the left edge and the button to the right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(workflow.name, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // The callback receives the workflow object itself, not its index.
                Button(
                    onClick = { onRun(workflow) },
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Text("Run")
                }
            }
            // Numbering starts at one, so the step at i = 0 shows as "1. step". An empty steps
            // list shows only the header row.
            workflow.steps.forEachIndexed { i, step ->
                Text("${i + 1}. $step", color = Color(0xFF475569), fontSize = 12.5.sp)
            }
        }
    }
}
