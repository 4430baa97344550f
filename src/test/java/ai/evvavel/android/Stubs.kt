package ai.evvavel.android

import ai.evvavel.android.agent.AgentUiState
import ai.evvavel.android.agent.MobileAgentEngine
import ai.evvavel.android.data.ConfirmPolicy
import ai.evvavel.android.data.EvvaVelSettings
import ai.evvavel.android.data.SettingsStore
import ai.evvavel.android.service.EvvaVelAccessibilityService
import android.content.Context
import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts stubs/servers.py once (model, desktop bridge and update stand-ins) and points the app at it. */
object Stubs {
    const val KEY = "test-key"
    const val PIN = "123456"
    private val ports: List<Int> by lazy {
        val process = ProcessBuilder("python3", "stubs/servers.py", "0", "0", "0", KEY, PIN)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val line = process.inputStream.bufferedReader().readLine() ?: error("stubs/servers.py did not start")
        Regex("""\d+""").findAll(line).map { it.value.toInt() }.toList()
    }
    val modelUrl get() = "http://127.0.0.1:${ports[0]}/v1"
    val bridgeUrl get() = "http://127.0.0.1:${ports[1]}/v1"
    val updateUrl get() = "http://127.0.0.1:${ports[2]}"

    /** Settings aimed at the model stand-in (and the bridge stand-in), with no fixed address left. */
    fun settings(policy: ConfirmPolicy = ConfirmPolicy.OFF, maxSteps: Int = 10) =
        EvvaVelSettings("qwen", modelUrl, "qwen-vl-max-latest", KEY, bridgeUrl, PIN, policy, maxSteps, false)

    /** Points the update checker at the stand-in and stores [settings] where the app reads them. */
    fun prepareApp(settings: EvvaVelSettings = settings()) {
        System.setProperty("evvavel.update.endpoints", updateUrl)
        SettingsStore(ApplicationProvider.getApplicationContext<Context>()).save(settings)
    }

    /** Creates the accessibility service as the system would and shows it a window with [labels]. */
    fun connectService(vararg labels: String): EvvaVelAccessibilityService {
        val service = Robolectric.setupService(EvvaVelAccessibilityService::class.java)
        // What the system calls once the user has enabled the service (protected, hence reflection).
        android.accessibilityservice.AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
        val root = AccessibilityNodeInfo.obtain().apply { packageName = "com.example.phone" }
        labels.forEachIndexed { i, label ->
            val node = AccessibilityNodeInfo.obtain().apply {
                text = label
                isClickable = true
                packageName = "com.example.phone"
                setBoundsInScreen(Rect(40, 60 + 80 * i, 280, 100 + 80 * i))
            }
            shadowOf(root).addChild(node)
        }
        shadowOf(service).setRootInActiveWindow(root)
        return service
    }

    /** Waits until the engine's state satisfies [done], and returns it. */
    fun awaitState(done: (AgentUiState) -> Boolean): AgentUiState {
        val until = System.currentTimeMillis() + 15_000
        while (!done(MobileAgentEngine.state.value)) {
            check(System.currentTimeMillis() < until) { "engine stuck at ${MobileAgentEngine.state.value}" }
            Thread.sleep(20)
        }
        return MobileAgentEngine.state.value
    }
}
