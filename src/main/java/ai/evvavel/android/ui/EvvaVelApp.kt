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
import androidx.compose.foundation.lazy.items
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
import java.util.UUID
import kotlinx.coroutines.launch

// 色板
private val AccentBlue = Color(0xFF2563EB)
private val AccentOrange = Color(0xFFF97316)
private val SoftBg = Color(0xFFF3F6FB)
private val OkGreen = Color(0xFF16A34A)
private val WarnAmber = Color(0xFFD97706)
private val DangerRed = Color(0xFFDC2626)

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
    var settings by remember { mutableStateOf(store.load()) }
    var workflows by remember { mutableStateOf(store.loadWorkflows()) }
    // Index into the four navigation entries. The tab body below maps 0 to 3 to the home,
    // workflows, models and settings tabs.
    var selectedTab by remember { mutableIntStateOf(0) }
    // 更新检查状态；启动后静默检查一次
    var updateOffer by remember { mutableStateOf<UpdateCheckState>(UpdateCheckState.Idle) }
    // 本次会话内被关掉的更新版本
    var dismissedOfferVer by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // collectAsState without an initial value turns the engine's StateFlow into state. Changes to
    // busy, pendingConfirm or answerText therefore recompose the top bar and HomeTab.
    val agentState by MobileAgentEngine.state.collectAsState()

    // 服务连接/悬浮窗运行状态 —— 驱动首页权限卡的「已开启/开启」
    val a11yConnected by EvvaVelAccessibilityService.connected.collectAsState()
    // Both service flags are collected the same way, so the matching permission rows update as
    // soon as the services report a change.
    val overlayRunning by FloatingOverlayService.running.collectAsState()

    // Silent mode skips the Checking state and drops Failed and UpToDate results. For example, a
    // silent check that fails leaves updateOffer at Idle, and the settings tab shows no status
    // line. A non-silent check shows Checking first and then whatever result comes back.
    fun triggerUpdateCheck(silent: Boolean) {
        scope.launch {
            if (!silent) updateOffer = UpdateCheckState.Checking
            // The literal passed here is the installed version the checker compares against.
            // SettingsTab prints the same literal as text, so the two must be changed together.
            val res = UpdateChecker.check("1.1.0")
            // 静默检查时，检查失败和已是最新都不打扰用户
            if (silent && res is UpdateCheckState.Failed) return@launch
            if (silent && res is UpdateCheckState.UpToDate) return@launch
            // Reached for every non-silent result and for silent results other than Failed and
            // UpToDate, such as Available. Available then surfaces on the home card and in the
            // settings tab.
            updateOffer = res
        }
    }

    // 点更新：有安装包 → 浏览器打开下载链接；安装包未就绪 → 明确提示
    fun openUpdateUrl(offer: UpdateOffer) {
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
    fun updateSettings(new: EvvaVelSettings) { settings = new; store.save(new) }

    // 启动后静默检查更新（没更新/检查失败都不提示）
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when EvvaVelApp enters composition, not on each
        // recomposition.
        triggerUpdateCheck(silent = true)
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
            topBar = {
                TopAppBar(
                    title = { Text("灵控") },
                    // 顶栏「停止」：中断当前手机任务
                    actions = {
                        if (agentState.busy) {
                            // Shown only while agentState.busy is true. The click calls stop on
                            // the engine object directly.
                            TextButton(onClick = { MobileAgentEngine.stop() }) {
                                Text("停止", color = DangerRed)
                            }
                        }
                    }
                )
            },
            bottomBar = {
                NavigationBar {
                    // The order of this list defines the tab indices that the when in the body
                    // relies on. Reordering entries here without changing that when shows the
                    // wrong tab.
                    listOf(
                        "首页" to Icons.Filled.Home,
                        "工作流" to Icons.Filled.List,
                        "模型" to Icons.Filled.Star,
                        "设置" to Icons.Filled.Build
                    ).forEachIndexed { i, (label, icon) ->
                        NavigationBarItem(
                            selected = selectedTab == i,
                            onClick = { selectedTab = i },
                            icon = { Icon(icon, null) },
                            label = { Text(label) }
                        )
                    }
                }
            },
            containerColor = SoftBg
        ) { padding ->
            Box(Modifier.padding(padding).fillMaxSize()) {
                when (selectedTab) {
                    // offer is non-null only when updateOffer is Available and its version differs
                    // from the dismissed one. For example, after dismissing version X, the home
                    // card stays hidden until a check returns a different version. The settings
                    // tab still offers X, because it reads updateOffer directly. onAction requests
                    // only RECORD_AUDIO.
                    0 -> HomeTab(
                        context = context,
                        settings = settings,
                        accessibilityConnected = a11yConnected,
                        overlayRunning = overlayRunning,
                        state = agentState,
                        offer = (updateOffer as? UpdateCheckState.Available)?.offer
                            ?.takeIf { it.version != dismissedOfferVer },
                        onUpdateOffer = { openUpdateUrl(it) },
                        onDismissUpdate = { dismissedOfferVer = it },
                        onAction = { permLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO)) }
                    )
                    // Both callbacks replace the workflow state and then save the whole list.
                    // onDelete uses list minus, which drops the first element equal to w.
                    1 -> WorkflowsTab(
                        list = workflows,
                        onDelete = { w -> workflows = workflows - w; store.saveWorkflows(workflows) },
                        onListChange = { workflows = it; store.saveWorkflows(workflows) }
                    )
                    // ModelsTab edits a draft and calls updateSettings only when its save button
                    // is pressed.
                    2 -> ModelsTab(
                        settings = settings,
                        onSettingsChange = ::updateSettings
                    )
                    // SettingsTab gets the raw update state rather than the dismissal-filtered
                    // offer that HomeTab receives.
                    3 -> SettingsTab(
                        context = context,
                        settings = settings,
                        updateState = updateOffer,
                        // 手动检查复用启动时的检查逻辑（不静默 = 显示检查中/结果）
                        onCheckUpdate = { triggerUpdateCheck(silent = false) },
                        onUpdateOffer = { openUpdateUrl(it) },
                        onSettingsChange = ::updateSettings
                    )
                }
            }
        }
    }
}

// ── 首页 ────────────────────────────────────────────────────────

@Composable
private fun HomeTab(
    context: Context,
    settings: EvvaVelSettings,
    accessibilityConnected: Boolean,
    overlayRunning: Boolean,
    state: AgentUiState,
    offer: UpdateOffer?,
    onUpdateOffer: (UpdateOffer) -> Unit,
    onDismissUpdate: (String) -> Unit,
    onAction: () -> Unit,
) {
    // The task text is local to HomeTab and is cleared each time a task is submitted.
    var input by remember { mutableStateOf("") }
    // Both checks are plain reads made on each recomposition of HomeTab. Accessibility and
    // overlay-service status, by contrast, arrive as collected state that triggers recomposition
    // itself.
    val canDrawOverlays = Settings.canDrawOverlays(context)
    val micGranted = ContextCompat.checkSelfPermission(
        context, Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The update card is emitted only for a non-null, non-dismissed offer, so the list has no
        // placeholder item otherwise.
        if (offer != null) {
            item {
                Card(colors = CardDefaults.cardColors(containerColor = AccentOrange.copy(alpha = 0.12f))) {
                    Row(
                        Modifier.fillMaxWidth().padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("发现新版本 v${offer.version}", Modifier.weight(1f), fontSize = 13.sp)
                        // Only the version is passed up. EvvaVelApp records it, and on the next
                        // recomposition offer becomes null, which removes this card.
                        TextButton(onClick = { onDismissUpdate(offer.version) }) { Text("忽略") }
                        Button(onClick = { onUpdateOffer(offer) }) { Text("更新") }
                    }
                }
            }
        }
        // 权限卡片：语音监听权限 + 无障碍服务（核心）+ 悬浮窗
        item {
            Card {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("权限", fontWeight = FontWeight.SemiBold)
                    // The microphone row reuses onAction, which launches the RECORD_AUDIO request
                    // owned by EvvaVelApp.
                    PermissionRow("语音监听（麦克风）", micGranted, "授权", onAction)
                    // granted comes from EvvaVelAccessibilityService.connected, not from system
                    // settings. The row turns green once that flow reports true.
                    PermissionRow("无障碍服务", accessibilityConnected, "开启") {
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
                    // The row turns green only when FloatingOverlayService.running reports true,
                    // not at the moment startService is called.
                    PermissionRow("悬浮球", overlayRunning, "启动") {
                        context.startService(Intent(context, FloatingOverlayService::class.java))
                    }
                }
            }
        }
        item {
            // A scope and context are taken inside the item so the click lambda can launch the
            // suspending handleUserInput with them.
            val itemScope = rememberCoroutineScope()
            val itemContext = LocalContext.current
            Card {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = input,
                        onValueChange = { input = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("告诉灵控要做什么") }
                    )
                    // The button is disabled for blank input. The text is copied to q before the
                    // field is cleared, so the launched call receives the submitted text. settings
                    // is the value HomeTab had at that recomposition.
                    Button(
                        enabled = input.isNotBlank(),
                        onClick = {
                            val q = input
                            input = ""
                            itemScope.launch { MobileAgentEngine.handleUserInput(itemContext, settings, q) }
                        }
                    ) { Text("执行") }
                }
            }
        }
        // The confirmation card exists only while the engine holds a pending request. Its two
        // buttons answer it with confirm(true) or confirm(false).
        state.pendingConfirm?.let { pending ->
            item {
                Card {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("需要确认", fontWeight = FontWeight.SemiBold, color = DangerRed)
                        Text(pending.message, fontSize = 13.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = { MobileAgentEngine.confirm(true) }) { Text("确认") }
                            OutlinedButton(onClick = { MobileAgentEngine.confirm(false) }) { Text("取消") }
                        }
                    }
                }
            }
        }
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
        // Reflects only agentState.busy, so it shows the ready label whenever no task is running,
        // including after a stop.
        item {
            Card {
                Text(
                    if (state.busy) "执行中…" else "就绪",
                    Modifier.padding(16.dp),
                    fontSize = 13.sp
                )
            }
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
private fun WorkflowsTab(
    list: List<MobileWorkflow>,
    onDelete: (MobileWorkflow) -> Unit,
    onListChange: (List<MobileWorkflow>) -> Unit,
) {
    // The form state is local to this tab. It is lost when the user switches tabs, because the tab
    // leaves composition.
    var showAdd by remember { mutableStateOf(false) }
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
                TextButton(onClick = { showAdd = !showAdd }) { Text(if (showAdd) "收起" else "新建") }
            }
        }
        if (showAdd) {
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
                        // Saving needs only a non-blank name; the prompt may be blank, and both
                        // are trimmed. A random UUID id keeps the list's item keys unique, since
                        // duplicate keys make LazyColumn throw. After saving, the form is reset
                        // and hidden.
                        Button(
                            enabled = newName.isNotBlank(),
                            onClick = {
                                onListChange(
                                    list + MobileWorkflow(
                                        id = UUID.randomUUID().toString(),
                                        name = newName.trim(),
                                        prompt = newPrompt.trim()
                                    )
                                )
                                newName = ""
                                newPrompt = ""
                                showAdd = false
                            }
                        ) { Text("保存") }
                    }
                }
            }
        }
        // Items are keyed by id, so deleting one card keeps each remaining card's item state
        // attached to the right workflow.
        items(list, key = { it.id }) { w ->
            Card {
                Row(
                    Modifier.fillMaxWidth().padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(w.name, fontWeight = FontWeight.SemiBold)
                        Text(w.prompt, fontSize = 12.sp)
                    }
                    TextButton(onClick = { onDelete(w) }) { Text("删除", color = DangerRed) }
                }
            }
        }
    }
}

// ── 模型页 ────────────────────────────────────────────────

@Composable
private fun ModelsTab(settings: EvvaVelSettings, onSettingsChange: (EvvaVelSettings) -> Unit) {
    val context = LocalContext.current
    // remember(settings) recreates draft whenever the incoming settings change, for example after
    // a save or a settings-tab edit. Any unsaved radio choice is discarded at that point.
    var draft by remember(settings) { mutableStateOf(settings) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { Text("模型", fontWeight = FontWeight.SemiBold, fontSize = 16.sp) }
        // Selection compares model strings. If draft.model matches no preset, no radio button is
        // selected.
        items(MODEL_PRESETS) { preset ->
            Card {
                Row(
                    Modifier.fillMaxWidth().padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(
                        selected = draft.model == preset.model,
                        onClick = { draft = draft.copy(model = preset.model) }
                    )
                    Text(preset.label, fontSize = 14.sp)
                }
            }
        }
        item {
            // Only this button hands the draft to onSettingsChange; radio clicks alone persist
            // nothing.
            Button(onClick = {
                onSettingsChange(draft)
                Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show()
            }) { Text("保存") }
        }
    }
}

// ── 设置页 ────────────────────────────────────────────────

@Composable
private fun SettingsTab(
    context: Context,
    settings: EvvaVelSettings,
    updateState: UpdateCheckState,
    onCheckUpdate: () -> Unit,
    onUpdateOffer: (UpdateOffer) -> Unit,
    onSettingsChange: (EvvaVelSettings) -> Unit,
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
                    // Each keystroke builds a settings copy and sends it through onSettingsChange,
                    // which saves immediately. The field displays the parent's settings.serverUrl,
                    // so every character round-trips through EvvaVelApp state.
                    OutlinedTextField(
                        value = settings.serverUrl,
                        onValueChange = { onSettingsChange(settings.copy(serverUrl = it)) },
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
                        checked = settings.wakeWordEnabled,
                        onCheckedChange = { onSettingsChange(settings.copy(wakeWordEnabled = it)) }
                    )
                }
            }
        }
        item {
            Card {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("版本更新", fontWeight = FontWeight.SemiBold)
                    // This label must match the version literal passed to UpdateChecker.check in
                    // EvvaVelApp.
                    Text("当前版本 v1.1.0", fontSize = 12.sp)
                    // Idle and any other unlisted state fall to else and show no status line. For
                    // example, after a silent launch check fails, updateOffer stays Idle and only
                    // the check button appears.
                    when (updateState) {
                        is UpdateCheckState.Checking -> Text("正在检查…", fontSize = 13.sp)
                        is UpdateCheckState.UpToDate -> Text("已是最新版本", fontSize = 13.sp, color = OkGreen)
                        is UpdateCheckState.Failed -> {
                            Text("检查失败", fontSize = 13.sp, color = DangerRed)
                        }
                        is UpdateCheckState.Available -> Button(onClick = { onUpdateOffer(updateState.offer) }) {
                            Text("更新到 v${updateState.offer.version}")
                        }
                        else -> {}
                    }
                    // onCheckUpdate sets Checking first and the result later, while the toast
                    // appears at once whatever the outcome.
                    OutlinedButton(onClick = {
                        onCheckUpdate()
                        Toast.makeText(context, "正在检查更新", Toast.LENGTH_SHORT).show()
                    }) { Text("检查更新") }
                }
            }
        }
    }
}
