/*
 * Builds the app's single Compose screen: a scaffold with a top bar, a four-item bottom navigation
 * bar and one tab body picked by an index. EvvaVelApp owns the shared state and passes it down to
 * the tab composables with callbacks that write changes back to SettingsStore. That state is the
 * settings and workflows, the selected tab, the latest update-check result and a dismissed
 * version. Agent progress, accessibility connection and overlay status come from flows on
 * MobileAgentEngine and the two services, collected as Compose state so the tabs recompose when
 * they change. An update check runs once, silently, when the screen enters composition, and again
 * on demand from the settings tab.
 */
package ai.evvavel.android.ui

import ai.evvavel.android.agent.AgentUiState
import ai.evvavel.android.agent.MobileAgentEngine
import ai.evvavel.android.agent.UpdateCheckState
import ai.evvavel.android.agent.UpdateChecker
import ai.evvavel.android.agent.UpdateOffer
import ai.evvavel.android.data.EvvaVelSettings
import ai.evvavel.android.data.MODEL_PRESETS
import ai.evvavel.android.data.MobileWorkflow
import ai.evvavel.android.data.ModelPreset
import ai.evvavel.android.data.SettingsStore
import ai.evvavel.android.service.FloatingOverlayService
import ai.evvavel.android.service.EvvaVelAccessibilityService
import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 色板
internal val AccentBlue = Color(0xFF2563EB)
private val AccentOrange = Color(0xFFF97316)
private val SoftBg = Color(0xFFF3F6FB)
internal val OkGreen = Color(0xFF16A34A)
private val WarnAmber = Color(0xFFD97706)
internal val DangerRed = Color(0xFFDC2626)

/**
 * Root composable. Every value it keeps is held by remember, so it survives recomposition but not
 * leaving composition. Only the SettingsStore writes persist across launches.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EvvaVelApp() {
    val context = LocalContext.current
    val store = remember { SettingsStore(context) }
    // Loaded once per composition. After that, only updateSettings changes it, which keeps this
    // state and the store in step.
    val settings = remember { mutableStateOf(store.load()) }
    val workflows = remember { mutableStateOf(store.loadWorkflows()) }
    // Index into the four navigation entries. EvvaVelAppContent maps 0 to 3 to the home,
    // workflows, models and settings tabs.
    val selectedTab = remember { mutableIntStateOf(0) }
    // 更新检查状态；启动后静默检查一次
    val updateOffer = remember { mutableStateOf<UpdateCheckState>(UpdateCheckState.Idle) }
    // 本次会话内被关掉的更新版本
    val dismissedOfferVer = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // collectAsState without an initial value turns the engine's StateFlow into state. Changes to
    // running, pendingConfirm or answerText therefore recompose the top bar and HomeTab.
    val agentState = MobileAgentEngine.state.collectAsState()

    // 服务连接/悬浮窗运行状态 —— 驱动首页权限卡的「已开启/开启」
    val a11yConnected = EvvaVelAccessibilityService.connected.collectAsState()
    // Both service flags are collected the same way, so the matching permission rows update as
    // soon as the services report a change.
    val overlayRunning = FloatingOverlayService.running.collectAsState()

    // 启动后静默检查更新（没更新/检查失败都不提示）
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when EvvaVelApp enters composition, not on each
        // recomposition.
        triggerUpdateCheck(scope, updateOffer, silent = true)
    }

    // The result callback is empty. The microphone row in HomeTab only reflects a grant when it
    // rereads the permission on a later recomposition.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {}

    // Copies the current color scheme and overrides only these four roles; every other role keeps
    // its existing value.
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme.copy(
            primary = AccentBlue,
            secondary = AccentOrange,
            background = SoftBg,
            surface = Color.White,
        )
    ) {
        Scaffold(
            topBar = { TopAppBarContent(agentState)() },
            bottomBar = { NavigationBarContent(selectedTab)() },
            containerColor = SoftBg
        ) { padding ->
            EvvaVelAppContent(
                padding, context, permLauncher, store, scope, selectedTab, settings, a11yConnected,
                overlayRunning, agentState, updateOffer, dismissedOfferVer, workflows,
            )
        }
    }
}

// Silent mode skips the Checking state and drops Failed and UpToDate results. For example, a
// silent check that fails leaves updateOffer at Idle, and the settings tab shows no status
// line. A non-silent check shows Checking first and then whatever result comes back.
internal fun triggerUpdateCheck(
    scope: CoroutineScope,
    updateOffer: MutableState<UpdateCheckState>,
    silent: Boolean,
) {
    scope.launch {
        if (!silent) updateOffer.value = UpdateCheckState.Checking
        // The literal passed here is the installed version the checker compares against.
        // SettingsTab prints the same literal as text, so the two must be changed together.
        val res = UpdateChecker.check("1.1.0")
        // 静默检查时，检查失败和已是最新都不打扰用户
        if (silent && res is UpdateCheckState.Failed) return@launch
        if (silent && res is UpdateCheckState.UpToDate) return@launch
        // Reached for every non-silent result and for silent results other than Failed and
        // UpToDate, such as Available. Available then surfaces on the home card and in the
        // settings tab.
        updateOffer.value = res
    }
}

// 点更新：有安装包 → 浏览器打开下载链接；安装包未就绪 → 明确提示
internal fun openUpdateUrl(context: Context, offer: UpdateOffer) {
    // An offer whose available flag is false only produces a long toast. The download URL is
    // not opened in that case.
    if (!offer.available) {
        Toast.makeText(
            context,
            "新版本 v${offer.version} 正在同步安装包，请稍后再试",
            Toast.LENGTH_LONG
        ).show()
        return
    }
    // runCatching catches any exception thrown by startActivity, for example when no installed
    // app handles the VIEW intent. The user gets a short toast instead of a crash.
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets the start work even when the context is not an Activity.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(offer.downloadUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }.onFailure {
        Toast.makeText(context, "无法打开下载链接，请前往灵控官网下载", Toast.LENGTH_SHORT).show()
    }
}

// Single write path for settings, shared by ModelsTab and SettingsTab. Assigning the state
// recomposes the tabs, and save persists the value. SettingsTab calls this on every keystroke
// and toggle, so each edit is stored immediately.
internal fun updateSettings(store: SettingsStore, settings: MutableState<EvvaVelSettings>, new: EvvaVelSettings) {
    settings.value = new
    store.save(new)
}

// ── 首页 ────────────────────────────────────────────────────────

@Composable
internal fun HomeTab(
    context: Context,
    settings: EvvaVelSettings,
    accessibilityEnabled: Boolean,
    overlayRunning: Boolean,
    agentState: AgentUiState,
    updateOffer: UpdateOffer?,
    onOpenReleaseUrl: (UpdateOffer) -> Unit,
    onDismissUpdateOffer: (String) -> Unit,
    onStart: () -> Unit,
) {
    // The task text is held here and handed to the task card, which clears it each time a task is
    // submitted.
    val promptInput = remember { mutableStateOf("") }
    // Both checks are plain reads made on each recomposition of HomeTab. Accessibility and
    // overlay-service status, by contrast, arrive as collected state that triggers recomposition
    // itself.
    // Reading the lifecycle state recomposes HomeTab each time the app resumes, such as on return
    // from the overlay-permission settings screen, so both checks are made again then.
    LocalLifecycleOwner.current.lifecycle.currentStateAsState().value
    val canDrawOverlays = Settings.canDrawOverlays(context)
    val micGranted = ContextCompat.checkSelfPermission(
        context, Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = HomeTabListContent(
            updateOffer, agentState, onOpenReleaseUrl, onDismissUpdateOffer, canDrawOverlays, context,
            overlayRunning, micGranted, onStart, accessibilityEnabled, promptInput, settings,
        ),
    )
}

// HomeTab's list items, built from the values HomeTabListContent carries.
internal fun homeTabItems(
    offer: UpdateOffer?,
    state: AgentUiState,
    onClickUpdate: (UpdateOffer) -> Unit,
    onDismissUpdate: (String) -> Unit,
    canDrawOverlays: Boolean,
    context: Context,
    overlayRunning: Boolean,
    micGranted: Boolean,
    onStart: () -> Unit,
    accessibilityEnabled: Boolean,
    promptInput: MutableState<String>,
    settings: EvvaVelSettings,
    lazyList: LazyListScope,
) = with(lazyList) {
    // The update card is emitted only for a non-null, non-dismissed offer, so the list has no
    // placeholder item otherwise.
    if (offer != null) {
        item { HomeTabUpdateItem(offer, onClickUpdate, onDismissUpdate)(this) }
    }
    // 权限卡片：语音监听权限 + 无障碍服务（核心）+ 悬浮窗
    item {
        Card {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("权限", fontWeight = FontWeight.SemiBold)
                // The microphone row reuses onStart, which launches the RECORD_AUDIO request
                // owned by EvvaVelApp.
                PermissionRow("语音监听（麦克风）", micGranted, "授权", onStart)
                // granted comes from EvvaVelAccessibilityService.connected, not from system
                // settings. The row turns green once that flow reports true.
                PermissionRow("无障碍服务", accessibilityEnabled, "开启") {
                    context.startActivity(
                        Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
                // The package URI scopes the overlay-permission settings screen to this app.
                PermissionRow("悬浮窗", canDrawOverlays, "开启") {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:${context.packageName}")
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
                // The label follows FloatingOverlayService.running, not the moment the service is
                // started or stopped.
                Button(
                    onClick = {
                        val intent = Intent(context, FloatingOverlayService::class.java)
                        if (overlayRunning) context.stopService(intent) else context.startService(intent)
                    },
                    content = { HomeTabOverlayButtonIcon(overlayRunning)(this) }
                )
            }
        }
    }
    item { PromptItemContent(promptInput, settings) }
    // The confirmation card exists only while the engine holds a pending request.
    state.pendingConfirm?.let { pending -> item { PendingConfirmationItem(pending) } }
    // Shown only when answerText is non-null. Copy puts that exact text on the clipboard as
    // plain text and confirms with a toast.
    state.answerText?.let { answer ->
        item {
            Card {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(answer, fontSize = 14.sp)
                    TextButton(onClick = {
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("answer", answer))
                        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
                    }) { Text("复制") }
                }
            }
        }
    }
    // Shows the running flag, or the last run's error, so a stop or a failure is visible.
    item {
        Card {
            Text(
                if (state.running) "执行中…" else state.error ?: "就绪",
                Modifier.padding(16.dp),
                fontSize = 13.sp
            )
        }
    }
}

// ── 权限项简洁行 ─────────────────────────────────────────

@Composable
private fun PermissionRow(label: String, granted: Boolean, actionText: String, onClick: () -> Unit) {
    // When granted is true, the action button is replaced by a status label, so onClick cannot
    // fire. The icon and its tint switch on the same flag.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (granted) Icons.Filled.CheckCircle else Icons.Filled.Warning,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (granted) OkGreen else WarnAmber
            )
            Spacer(Modifier.width(8.dp))
            Text(label, fontSize = 13.5.sp)
        }
        if (granted) {
            Text("已开启", color = OkGreen, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        } else {
            OutlinedButton(
                onClick = onClick,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
            ) {
                Text(actionText, fontSize = 12.sp)
            }
        }
    }
}

// ── 本地移动工作流列表 ─────────────────────────────────────

@Composable
internal fun WorkflowsTab(
    workflows: List<MobileWorkflow>,
    onRun: (MobileWorkflow) -> Unit,
    onWorkflowsChange: (List<MobileWorkflow>) -> Unit,
) {
    // The form state is local to this tab. It is lost when the user switches tabs, because the tab
    // leaves composition.
    val showAdd = remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    var newPrompt by remember { mutableStateOf("") }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("工作流", fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                // The same button toggles the add form and flips its label between expand and
                // collapse.
                TextButton(onClick = { showAdd.value = !showAdd.value }) { WorkflowsTabAddLabel(showAdd) }
            }
        }
        if (showAdd.value) {
            item {
                Card {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = newName,
                            onValueChange = { newName = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("名称") }
                        )
                        OutlinedTextField(
                            value = newPrompt,
                            onValueChange = { newPrompt = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("指令") }
                        )
                        // Saving needs only a non-blank name; each non-blank line of the
                        // instruction becomes one trimmed step. A random UUID id keeps the list's
                        // item keys unique, since duplicate keys make LazyColumn throw. After
                        // saving, the form is reset and hidden.
                        Button(
                            enabled = newName.isNotBlank(),
                            onClick = {
                                onWorkflowsChange(
                                    workflows + MobileWorkflow(
                                        id = UUID.randomUUID().toString(),
                                        name = newName.trim(),
                                        triggers = emptyList(),
                                        steps = newPrompt.lines().map { it.trim() }.filter { it.isNotEmpty() }
                                    )
                                )
                                newName = ""
                                newPrompt = ""
                                showAdd.value = false
                            }
                        ) { Text("保存") }
                    }
                }
            }
        }
        // Items are keyed by id, so deleting one card keeps each remaining card's item state
        // attached to the right workflow.
        items(
            workflows.size,
            key = WorkflowItemKey({ (it as MobileWorkflow).id }, workflows),
            contentType = WorkflowItemContentType(WorkflowItemNoContentType, workflows),
        ) { index ->
            Column {
                WorkflowItemContent(workflows, index, onRun)
                TextButton(onClick = { onWorkflowsChange(workflows - workflows[index]) }) {
                    Text("删除", color = DangerRed)
                }
            }
        }
    }
}

// ── 模型页 ────────────────────────────────────────────────

@Composable
internal fun ModelsTab(settings: EvvaVelSettings, onSave: (EvvaVelSettings) -> Unit) {
    val context = LocalContext.current
    // remember(settings) recreates draft whenever the incoming settings change, for example after
    // a save or a settings-tab edit. Any unsaved choice is discarded at that point.
    val draft = remember(settings) { mutableStateOf(settings) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { Text("模型", fontWeight = FontWeight.SemiBold, fontSize = 16.sp) }
        // Selection compares preset ids. If draft.presetId matches no preset, no radio button is
        // selected.
        items(
            MODEL_PRESETS.size,
            key = ModelsTabItemKey({ (it as ModelPreset).id }, MODEL_PRESETS),
            contentType = ModelsTabItemContentType(ModelsTabDefaultContentType, MODEL_PRESETS),
        ) { index ->
            val preset = MODEL_PRESETS[index]
            Card {
                Row(
                    Modifier.fillMaxWidth().padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(
                        selected = draft.value.presetId == preset.id,
                        onClick = PresetApplyAction(preset, draft)
                    )
                    Column(Modifier.weight(1f)) {
                        Text(preset.title, fontSize = 14.sp)
                        Text(preset.subtitle, fontSize = 12.sp)
                    }
                    PresetBadge(preset)
                }
            }
        }
        // Only the card's save button hands the draft to onSave; radio clicks alone persist
        // nothing.
        item { with(ModelsDraftCardItem(draft, onSave, context)) { Content() } }
    }
}

// ── 设置页 ────────────────────────────────────────────────

@Composable
internal fun SettingsTab(
    context: Context,
    settings: EvvaVelSettings,
    updateCheckState: UpdateCheckState,
    onCheckUpdate: () -> Unit,
    onOpenUpdateUrl: (UpdateOffer) -> Unit,
    onSave: (EvvaVelSettings) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Card {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("服务地址", fontWeight = FontWeight.SemiBold)
                    // Each keystroke builds a settings copy and sends it through onSave, which
                    // saves immediately. The field displays the parent's settings.baseUrl, so
                    // every character round-trips through EvvaVelApp state.
                    OutlinedTextField(
                        value = settings.baseUrl,
                        onValueChange = { onSave(settings.copy(baseUrl = it)) },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
        item {
            Card {
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("语音唤醒", fontWeight = FontWeight.SemiBold)
                    // The toggle follows the same round trip: copy, save, then recompose with the
                    // new flag.
                    Switch(
                        checked = settings.voiceReplies,
                        onCheckedChange = { onSave(settings.copy(voiceReplies = it)) }
                    )
                }
            }
        }
        // The version card: current version, check result and the check or update button.
        item { SettingsTabItemContent(updateCheckState, onOpenUpdateUrl, onCheckUpdate, context) }
    }
}
