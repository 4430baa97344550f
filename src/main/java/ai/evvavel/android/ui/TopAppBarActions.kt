/*
 * Shows an emergency-stop button in the top app bar only while the shared agent state reports a
 * running task; tapping it calls the agent engine's stopTask with a fixed reason label.
 */
package ai.evvavel.android.ui

import ai.evvavel.android.agent.AgentUiState
import ai.evvavel.android.agent.MobileAgentEngine
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 文件职责：实现 Kotlin lambda 表达式的具体逻辑。
 */
internal class TopAppBarActions(
    private val agentState: State<AgentUiState>
) {
    /**
     * Reading agentState.value here subscribes this composition to the state, so the button
     * appears or disappears as soon as the running flag changes.
     */
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        // 仅在任务运行时显示急停按钮
        if (agentState.value.running) {
            Button(
                onClick = {MobileAgentEngine.stopTask("顶部急停")},

                modifier = Modifier.padding(end = 10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = DangerRed),
                contentPadding = PaddingValues(12.dp, 6.dp),
                content = { Text("急停") }
            )
        }
    }
}
