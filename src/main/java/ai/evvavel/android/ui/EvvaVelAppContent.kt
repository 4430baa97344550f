/*
 * Renders the body of whichever of four tabs is selected, giving each tab plain values read from
 * the caller's state holders and lambdas that write back into them. Reading these State objects
 * during composition means that a change to any of them recomposes this content. Tab callbacks
 * dismiss update offers, save settings through store, run workflows and request runtime
 * permissions through permLauncher.
 */
package ai.evvavel.android.ui

import ai.evvavel.android.agent.MobileAgentEngine
import ai.evvavel.android.agent.UpdateCheckState
import ai.evvavel.android.data.EvvaVelSettings
import ai.evvavel.android.data.SettingsStore

import android.Manifest
import android.content.Context
import android.os.Build

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
internal fun EvvaVelAppContent(
    innerPadding: PaddingValues,
    context: Context,
    permLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    store: SettingsStore,
    scope: kotlinx.coroutines.CoroutineScope,
    selectedTab: androidx.compose.runtime.MutableIntState,
    settings: androidx.compose.runtime.MutableState<EvvaVelSettings>,
    a11yConnected: androidx.compose.runtime.State<Boolean>,
    overlayRunning: androidx.compose.runtime.State<Boolean>,
    agentState: androidx.compose.runtime.State<ai.evvavel.android.agent.AgentUiState>,
    updateState: androidx.compose.runtime.MutableState<ai.evvavel.android.agent.UpdateCheckState>,
    dismissedUpdateVer: androidx.compose.runtime.MutableState<String>,
    workflows: androidx.compose.runtime.MutableState<List<ai.evvavel.android.data.MobileWorkflow>>,
) {
    Box(Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.TopStart) {
        // Any index outside 0 to 3 matches no branch, so the box stays empty.
        when (selectedTab.intValue) {
            0 -> HomeTab(
                context = context,
                settings = settings.value,
                accessibilityEnabled = a11yConnected.value,
                overlayRunning = overlayRunning.value,
                agentState = agentState.value,
                updateOffer = (updateState.value as? UpdateCheckState.Available)?.offer?.takeIf {
                    // Only an Available state yields an offer. It is hidden while its version
                    // equals the one stored by onDismissUpdateOffer, so a newer version appears
                    // again.
                    it.version != dismissedUpdateVer.value
                },
                onOpenReleaseUrl = { offer -> openUpdateUrl(context, offer) },
                onDismissUpdateOffer = { ver -> dismissedUpdateVer.value = ver },
                onStart = onStart@{
                    val perm = mutableListOf(Manifest.permission.RECORD_AUDIO)
                    // Notification permission is a runtime grant only from API 33, so older
                    // devices request just RECORD_AUDIO.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        perm.add(Manifest.permission.POST_NOTIFICATIONS)
                    }
                    // This only asks for permissions; what follows the grant depends on the
                    // callback permLauncher was registered with.
                    permLauncher.launch(perm.toTypedArray())
                },
            )

            // Running a workflow starts the agent with the current settings and then switches to
            // tab 0, where HomeTab shows agentState.
            1 -> WorkflowsTab(
                workflows = workflows.value,
                onRun = { wf ->
                    val prompt = buildString {
                        append("请严格按标准流程「${wf.name}」执行：\n")
                        // Steps ["Open app", "Search"] become "1. Open app" and "2. Search" on
                        // separate lines, under one header line that names the workflow.
                        append(wf.steps.mapIndexed { i, st -> "${i + 1}. $st" }.joinToString("\n"))
                    }
                    MobileAgentEngine.startTask(prompt, settings.value)
                    selectedTab.intValue = 0
                },
                onWorkflowsChange = {
                    workflows.value = it
                    store.saveWorkflows(it)
                },
            )

            2 -> ModelsTab(
                settings = settings.value,
                onSave = ModelsTabSaveAction(store, settings),
            )

            // Results of the check come back through updateState, which HomeTab also reads for its
            // offer.
            3 -> SettingsTab(
                context = context,
                settings = settings.value,
                updateCheckState = updateState.value,
                onCheckUpdate = { triggerUpdateCheck(scope, updateState, silent = false) },
                onOpenUpdateUrl = { openUpdateUrl(context, it) },
                onSave = SettingsTabSaveAction(store, settings),
            )
        }
    }
}
