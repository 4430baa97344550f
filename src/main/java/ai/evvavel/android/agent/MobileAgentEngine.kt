/*
 * Runs one phone task at a time: snapshot the screen through the accessibility service, ask the
 * configured model (or the desktop bridge with its PIN) for the next MobileAction, ask SafetyGuard
 * and wait for resolveConfirmation when it says so, perform the action, and stop on Done/Answer,
 * stopTask, an error, or after settings.maxSteps.
 */
package ai.evvavel.android.agent

import ai.evvavel.android.data.EvvaVelSettings
import ai.evvavel.android.data.MODEL_PRESETS
import ai.evvavel.android.service.EvvaVelAccessibilityService
import ai.evvavel.android.service.UiSnapshot
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object MobileAgentEngine {
    private val _state = MutableStateFlow(AgentUiState())
    val state: StateFlow<AgentUiState> = _state

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    @Volatile private var confirmation: CompletableDeferred<Boolean>? = null

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private const val SYSTEM_PROMPT = "你是手机操作助手。根据任务、已执行步骤和屏幕元素（坐标已归一化到 0-1000），" +
        "只回复一个 JSON 对象表示下一步：{\"action\":\"tap|double_tap|long_press\",\"x\":0,\"y\":0}、" +
        "{\"action\":\"swipe\",\"x1\":0,\"y1\":0,\"x2\":0,\"y2\":0}、{\"action\":\"scroll\",\"direction\":\"up|down|left|right\"}、" +
        "{\"action\":\"type\",\"text\":\"\"}、{\"action\":\"open_app\",\"target\":\"\"}、{\"action\":\"back|home|recents\"}、" +
        "{\"action\":\"wait\",\"ms\":1000}、{\"action\":\"say|answer\",\"text\":\"\"}、{\"action\":\"done\",\"summary\":\"\"}。"

    /** Starts [task], ending any task still running. */
    fun startTask(task: String, settings: EvvaVelSettings) {
        job?.cancel()
        confirmation?.cancel()
        _state.value = AgentUiState(running = true)
        job = scope.launch {
            try {
                runTask(task, settings)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message ?: e.toString()) }
            } finally {
                _state.update { it.copy(running = false, pendingConfirm = null) }
            }
        }
    }

    fun stopTask(reason: String) {
        job?.cancel()
        confirmation?.cancel()
        _state.update { it.copy(running = false, pendingConfirm = null, error = reason) }
    }

    /** Answers the pending confirmation: true performs the action, false ends the task without it. */
    fun resolveConfirmation(approved: Boolean) {
        confirmation?.complete(approved)
    }

    private suspend fun runTask(task: String, settings: EvvaVelSettings) {
        val history = mutableListOf<String>()
        for (step in 1..settings.maxSteps) {
            val service = EvvaVelAccessibilityService.instance ?: throw IllegalStateException("无障碍服务未开启")
            val snapshot = service.snapshot()
            val action = nextAction(task, snapshot, history, settings)
            _state.update { it.copy(steps = step) }
            when (action) {
                is MobileAction.Done -> { _state.update { it.copy(answerText = action.summary) }; return }
                is MobileAction.Answer -> { _state.update { it.copy(answerText = action.text) }; return }
                is MobileAction.Say -> _state.update { it.copy(answerText = action.text) }
                is MobileAction.Wait -> delay(action.ms.toLong())
                else -> {
                    val label = when (action) {
                        is MobileAction.Tap -> snapshot.labelNear(action.x, action.y)
                        is MobileAction.DoubleTap -> snapshot.labelNear(action.x, action.y)
                        is MobileAction.LongPress -> snapshot.labelNear(action.x, action.y)
                        else -> ""
                    }
                    val summary = SafetyGuard.needsConfirmation(action, settings.confirmPolicy, label)
                    if (summary != null && !confirm(summary, action)) {
                        _state.update { it.copy(error = "已拒绝：${action.describeZh()}") }
                        return
                    }
                    service.perform(action, snapshot)
                }
            }
            history += action.describeZh()
        }
        throw IllegalStateException("已达到最大步数 ${settings.maxSteps}")
    }

    private suspend fun confirm(summary: String, action: MobileAction): Boolean {
        val waiting = CompletableDeferred<Boolean>()
        confirmation = waiting
        _state.update { it.copy(pendingConfirm = PendingConfirmation(summary, action)) }
        return try {
            waiting.await()
        } finally {
            confirmation = null
            _state.update { it.copy(pendingConfirm = null) }
        }
    }

    private fun nextAction(task: String, snapshot: UiSnapshot, history: List<String>, settings: EvvaVelSettings): MobileAction {
        val bridge = MODEL_PRESETS.firstOrNull { it.id == settings.presetId }?.isDesktopBridge == true
        val url = (if (bridge) settings.desktopBridgeUrl else settings.baseUrl).trimEnd('/') + "/chat/completions"
        val user = buildString {
            append("任务：").append(task).append('\n')
            append("已执行：").append(if (history.isEmpty()) "无" else history.joinToString("；")).append('\n')
            append("当前应用：").append(snapshot.packageName).append('\n')
            append("屏幕元素：\n").append(snapshot.toPromptDigest())
        }
        val body = JSONObject()
            .put("model", settings.model)
            .put("temperature", 0)
            .put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", SYSTEM_PROMPT))
                .put(JSONObject().put("role", "user").put("content", user)))
        val request = Request.Builder().url(url)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .apply { if (bridge) header("X-Bridge-Pin", settings.desktopBridgePin) else header("Authorization", "Bearer ${settings.apiKey}") }
            .build()
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("模型服务返回 HTTP ${resp.code}")
            val content = JSONObject(resp.body?.string().orEmpty())
                .getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
            return parseAction(content)
        }
    }

    /** Reads the first JSON object in the model's reply as a MobileAction. */
    private fun parseAction(content: String): MobileAction {
        val start = content.indexOf('{')
        val end = content.lastIndexOf('}')
        if (start < 0 || end < start) throw IOException("模型回复中没有动作：$content")
        val o = JSONObject(content.substring(start, end + 1))
        return when (val name = o.optString("action")) {
            "tap" -> MobileAction.Tap(o.getInt("x"), o.getInt("y"))
            "double_tap" -> MobileAction.DoubleTap(o.getInt("x"), o.getInt("y"))
            "long_press" -> MobileAction.LongPress(o.getInt("x"), o.getInt("y"))
            "swipe" -> MobileAction.Swipe(o.getInt("x1"), o.getInt("y1"), o.getInt("x2"), o.getInt("y2"))
            "scroll" -> MobileAction.Scroll(o.getString("direction"))
            "type" -> MobileAction.TypeText(o.getString("text"))
            "open_app" -> MobileAction.OpenApp(o.getString("target"))
            "back" -> MobileAction.Back
            "home" -> MobileAction.Home
            "recents" -> MobileAction.Recents
            "wait" -> MobileAction.Wait(o.optInt("ms", 1000))
            "say" -> MobileAction.Say(o.getString("text"))
            "answer" -> MobileAction.Answer(o.getString("text"))
            "done" -> MobileAction.Done(o.optString("summary"))
            else -> throw IOException("未知动作：$name")
        }
    }
}
