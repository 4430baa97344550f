/*
 * Wraps the settings update panel in a white, rounded card so it can sit as an item of a lazy
 * list, passing all four arguments through unchanged.
 */
package ai.evvavel.android.ui

import ai.evvavel.android.agent.UpdateCheckState
import ai.evvavel.android.agent.UpdateOffer
import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The LazyItemScope receiver means this is called from inside a lazy list item.
 */
@Composable
internal fun LazyItemScope.SettingsTabItemContent(
    updateState: UpdateCheckState,
    onClickUpdate: (UpdateOffer) -> Unit,
    onCheckUpdate: () -> Unit,
    context: Context,
) {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        // Card's content lambda provides the ColumnScope that this extension call requires.
        SettingsTabCardContent(updateState, onClickUpdate, onCheckUpdate, context)
    }
}
