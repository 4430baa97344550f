/*
 * Holds twelve values captured from the home screen and, when called with a LazyListScope,
 * forwards all of them plus that scope to homeTabItems in a single call, so the class is only
 * a carrier between whoever builds it and the list-building function.
 */
package ai.evvavel.android.ui

import ai.evvavel.android.agent.AgentUiState
import ai.evvavel.android.agent.UpdateOffer
import ai.evvavel.android.data.EvvaVelSettings
import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

// Passes the captured home state on to the lazy list builder.
class HomeTabListContent(
    private val offer: UpdateOffer?,
    private val state: AgentUiState,
    private val onClickUpdate: (UpdateOffer) -> Unit,
    private val onDismissUpdate: (String) -> Unit,
    private val canDrawOverlays: Boolean,
    private val context: Context,
    private val overlayRunning: Boolean,
    private val micGranted: Boolean,
    private val onStart: () -> Unit,
    private val accessibilityEnabled: Boolean,
    private val promptInput: MutableState<String>,
    private val settings: EvvaVelSettings,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyList: LazyListScope) {
        // Arguments follow the constructor order with the scope appended last, so adding, removing
        // or reordering a field means changing this call to match.
        homeTabItems(offer, state, onClickUpdate, onDismissUpdate, canDrawOverlays, context, overlayRunning, micGranted, onStart, accessibilityEnabled, promptInput, settings, lazyList)
    }
}
