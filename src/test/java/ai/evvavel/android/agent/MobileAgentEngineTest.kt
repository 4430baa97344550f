package ai.evvavel.android.agent

import ai.evvavel.android.Stubs
import ai.evvavel.android.data.ConfirmPolicy
import ai.evvavel.android.service.EvvaVelAccessibilityService
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MobileAgentEngineTest {

    @Test
    fun taskTapsTheNamedNodeAndEndsWithTheModelsSummary() {
        val service = Stubs.connectService("Wi-Fi", "蓝牙")
        MobileAgentEngine.startTask("点击蓝牙", Stubs.settings())
        val end = Stubs.awaitState { !it.running }
        assertNull(end.error)
        // "蓝牙" is the second node: centre (160, 160) of a 320x470 screen, normalised to (500, 340).
        assertEquals("已完成「点击蓝牙」，执行了：点击 (500, 340)", end.answerText)
        assertEquals(1, shadowOf(service).gesturesDispatched.size)
        assertEquals(2, end.steps)
    }

    @Test
    fun flaggedTapWaitsForConfirmation() {
        val service = Stubs.connectService("蓝牙")
        MobileAgentEngine.startTask("点击蓝牙", Stubs.settings(ConfirmPolicy.HIGH_RISK))
        assertNotNull(Stubs.awaitState { it.pendingConfirm != null }.pendingConfirm)
        assertTrue(shadowOf(service).gesturesDispatched.isEmpty())
        MobileAgentEngine.resolveConfirmation(true)
        val approved = Stubs.awaitState { !it.running }
        assertNull(approved.error)
        assertEquals(1, shadowOf(service).gesturesDispatched.size)

        MobileAgentEngine.startTask("点击蓝牙", Stubs.settings(ConfirmPolicy.STRICT))
        Stubs.awaitState { it.pendingConfirm != null }
        MobileAgentEngine.resolveConfirmation(false)
        val refused = Stubs.awaitState { !it.running }
        assertEquals("已拒绝：点击 (500, 170)", refused.error)
        assertEquals(1, shadowOf(service).gesturesDispatched.size)
    }

    @Test
    fun stopTaskEndsARunWithoutPerformingItsStep() {
        val service = Stubs.connectService("蓝牙")
        MobileAgentEngine.startTask("点击蓝牙", Stubs.settings(ConfirmPolicy.HIGH_RISK))
        Stubs.awaitState { it.pendingConfirm != null }
        MobileAgentEngine.stopTask("用户急停")
        Thread.sleep(300)
        val end = MobileAgentEngine.state.value
        assertEquals(AgentUiState(running = false, error = "用户急停", steps = 1), end)
        assertTrue(shadowOf(service).gesturesDispatched.isEmpty())
    }

    @Test
    fun refusedKeyOrPinOrMissingServiceEndsInAnError() {
        Stubs.connectService("蓝牙")
        MobileAgentEngine.startTask("点击蓝牙", Stubs.settings().copy(apiKey = "wrong"))
        assertEquals("模型服务返回 HTTP 401", Stubs.awaitState { !it.running }.error)

        val bridge = Stubs.settings().copy(presetId = "desktop-bridge")
        MobileAgentEngine.startTask("点击蓝牙", bridge.copy(desktopBridgePin = "000000"))
        assertEquals("模型服务返回 HTTP 403", Stubs.awaitState { !it.running }.error)
        MobileAgentEngine.startTask("点击蓝牙", bridge)
        assertNull(Stubs.awaitState { !it.running }.error)

        EvvaVelAccessibilityService.instance?.onDestroy()
        MobileAgentEngine.startTask("点击蓝牙", Stubs.settings())
        assertEquals("无障碍服务未开启", Stubs.awaitState { !it.running }.error)
    }

    @Test
    fun maxStepsStopsALoop() {
        val service = Stubs.connectService("列表")
        MobileAgentEngine.startTask("一直滚动", Stubs.settings(maxSteps = 5))
        val end = Stubs.awaitState { !it.running }
        assertEquals("已达到最大步数 5", end.error)
        assertEquals(5, shadowOf(service).gesturesDispatched.size)
    }

    @Test
    fun aReplyWithoutAKnownActionEndsInAnError() {
        Stubs.connectService("蓝牙")
        var reply = ""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = JSONObject().put("choices", JSONArray().put(JSONObject()
                    .put("message", JSONObject().put("content", reply)))).toString().toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        val settings = Stubs.settings().copy(baseUrl = "http://127.0.0.1:${server.address.port}/v1")
        for ((content, error) in listOf("好的" to "模型回复中没有动作：好的", "{\"action\":\"fly\"}" to "未知动作：fly")) {
            reply = content
            MobileAgentEngine.startTask("点击蓝牙", settings)
            assertEquals(error, Stubs.awaitState { !it.running }.error)
        }
        server.stop(0)
    }
}
