/*
 * Shows the top bar title: the app name, and under it whether the agent is running a task.
 */
package ai.evvavel.android.ui

import ai.evvavel.android.agent.AgentUiState
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class NavigationTitle(
    private val agentState: State<AgentUiState>
) {
    @Composable
    operator fun invoke() {
        Column {
            Text("灵控", fontWeight = FontWeight.Bold)
            Text(if (agentState.value.running) "任务执行中…" else "空闲", fontSize = 12.sp)
        }
    }
}
