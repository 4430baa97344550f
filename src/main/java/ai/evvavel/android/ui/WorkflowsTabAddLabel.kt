/*
 * Shows the label of the workflow-add toggle based on a shared boolean state.
 */
package ai.evvavel.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.WorkflowsTabAddLabel(
    addingDelegate: MutableState<Boolean>,
) {
    // Reading value makes this label recompose whenever the flag flips.
    Text(if (addingDelegate.value) "收起" else "+ 新建流程")
}
