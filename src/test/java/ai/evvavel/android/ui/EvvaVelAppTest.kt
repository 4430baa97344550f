/*
 * Runs MainActivity under Robolectric and drives its Compose UI through semantics matchers. launch
 * readies the stubs, sets the update endpoint property, connects the stubbed service, and only
 * then starts the activity, so the update check at launch reads the property already set. Each
 * test performs one user flow: typing a task, running a workflow, saving settings or checking for
 * updates by hand. The test then checks the visible text, MobileAgentEngine's state, or what a
 * fresh SettingsStore loads.
 */
package ai.evvavel.android.ui

import ai.evvavel.android.MainActivity
import ai.evvavel.android.Stubs
import ai.evvavel.android.agent.MobileAgentEngine
import ai.evvavel.android.data.SettingsStore
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasScrollAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EvvaVelAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The default endpoint is the stub server, so a launch-time check there can find a release.
     */
    private fun launch(updateEndpoint: String = Stubs.updateUrl) {
        Stubs.prepareApp()
        System.setProperty("evvavel.update.endpoints", updateEndpoint)
        Stubs.connectService("蓝牙")
        ActivityScenario.launch(MainActivity::class.java)
    }

    /** Waits for the engine to finish, then scrolls the tab's list to [text]. */
    private fun awaitAnswer(text: String) {
        // Waiting for running to turn false first means the scroll searches a list that already
        // holds the final answer.
        Stubs.awaitState { !it.running }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))
    }

    @Test
    fun typedTaskRunsThroughTheEngineAndItsAnswerShows() {
        launch()
        // The input field may sit below the visible part of the list, so the list is scrolled to
        // it before typing.
        compose.onNode(hasScrollAction()).performScrollToNode(hasSetTextAction())
        compose.onNode(hasSetTextAction()).performTextInput("点击蓝牙")
        compose.onNodeWithText("发送手机任务").performClick()
        awaitAnswer("已完成「点击蓝牙」，执行了：点击 (500, 170)")
    }

    @Test
    fun runningAWorkflowStartsATaskFromItsStepsAndShowsHome() {
        launch()
        compose.onNodeWithText("任务").performClick()
        // Index 0 clicks the Run button of the first workflow in the list.
        compose.onAllNodes(hasText("Run"))[0].performClick()
        // The task text is the workflow's name plus its steps, numbered one per line.
        awaitAnswer("请严格按标准流程「小红书热门笔记速览」执行：\n1. 打开小红书\n2. 上下滑动")
        compose.onNodeWithText("已完成「", substring = true).assertExists()
        // The !! makes the test fail if the engine finished without an answer.
        assertTrue(MobileAgentEngine.state.value.answerText!!.endsWith("执行了：打开「小红书」"))
    }

    @Test
    fun savedPresetAndKeyPersistThroughSettingsStore() {
        launch()
        compose.onNodeWithText("日志").performClick()
        // The second radio button must be the deepseek preset for the assertion below to pass.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[1].performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("API Key"))
        // Matching on both the label and the edit action selects the field itself, not a node that
        // only shows the label.
        compose.onNode(hasText("API Key") and hasSetTextAction()).performTextReplacement("sk-new")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("保存"))
        compose.onNodeWithText("保存").performScrollTo().performClick()
        compose.waitForIdle()
        // A new SettingsStore reads from storage, so this checks that the values were saved, not
        // just shown in the UI.
        val saved = SettingsStore(ApplicationProvider.getApplicationContext<Context>()).load()
        assertEquals("deepseek" to "sk-new", saved.presetId to saved.apiKey)
    }

    @Test
    fun manualUpdateCheckShowsTheLocalServersRelease() {
        // The launch-time check goes to a dead port, so it finds no update.
        launch(updateEndpoint = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        // The silent check at launch found nothing (no update server yet); the manual one finds it.
        compose.onNodeWithText("设置").performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("检查更新"))
        // The property is changed only after launch, so only the manual check reaches the stub
        // server.
        System.setProperty("evvavel.update.endpoints", Stubs.updateUrl)
        compose.onNodeWithText("检查更新").performClick()
        // The result arrives asynchronously, so the test polls for up to 15 seconds and fails if
        // the message never appears.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("发现新版本 v1.2.0：修复若干问题")).fetchSemanticsNodes().isNotEmpty() }
    }
}
