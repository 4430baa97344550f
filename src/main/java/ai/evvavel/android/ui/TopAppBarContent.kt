/*
 * Builds the white top app bar, handing one shared agent state to both the title and the actions
 * class so they track the same task status.
 */
package ai.evvavel.android.ui

import ai.evvavel.android.agent.AgentUiState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

/**
 * 文件职责：实现 Kotlin lambda 表达式的具体逻辑。
 */
internal class TopAppBarContent(
    private val agentState: State<AgentUiState>
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // The actions slot's RowScope receiver is passed on as this.
        TopAppBar(
            title = { NavigationTitle(agentState)() },
            actions = { TopAppBarActions(agentState)(this) },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.White
            )
        )
    }
}
