/*
 * Renders a white card, meant to sit in a lazy list item, where the user types a phone task and
 * hands it to MobileAgentEngine along with the current settings. The typed text lives in the
 * caller-owned promptInput state, so the caller keeps it across recompositions and can also read
 * or reset it. The send button trims the text, clears the field and starts a task. The outlined
 * button asks the engine to stop. Three fixed chips each start a task with their own label as the
 * instruction, without using the field.
 */
package ai.evvavel.android.ui

import ai.evvavel.android.agent.MobileAgentEngine
import ai.evvavel.android.data.EvvaVelSettings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Declared as a LazyItemScope extension, so it can only be called inside a lazy list item block.
 * The settings object is passed unchanged to every startTask call.
 */
@Composable
internal fun LazyItemScope.PromptItemContent(
        promptInput: MutableState<String>,
        settings: EvvaVelSettings,
) {
        Card(
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        ) {
                Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                        Text(
                                text = "直接下达手机任务",
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                        )
                        // Each keystroke writes into promptInput, which recomposes this field with
                        // the new value. maxLines = 3 limits the visible height, not the length of
                        // the text.
                        OutlinedTextField(
                                value = promptInput.value,
                                onValueChange = { promptInput.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = { Text("例如：打开微信，给文件传输助手发送你好") },
                                maxLines = 3,
                        )
                        Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                                // weight(1f) gives the send button whatever row width is left
                                // after the stop button takes its natural width.
                                Button(
                                        modifier = Modifier.weight(1f),
                                        onClick = {
                                                val instruction =
                                                        promptInput.value.trim()
                                                if (instruction.isNotEmpty()) {
                                                        // The field is cleared before the task starts. The
                                                        // trimmed copy was already captured in instruction,
                                                        // so the engine still receives the text after the
                                                        // state is reset.
                                                        promptInput.value = ""
                                                        MobileAgentEngine.startTask(
                                                                instruction,
                                                                settings,
                                                        )
                                                }
                                        },
                                ) { Text("发送手机任务") }
                                // Stop is always enabled and sends a fixed reason string. Whether
                                // any task is actually running is left to the engine.
                                OutlinedButton(
                                        onClick = {
                                                MobileAgentEngine.stopTask("首页急停")
                                        }
                                ) { Text("停止") }
                        }
                        // Quick suggestions that start a task right away.
                        Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                                // Each chip has selected = false, so it acts as a one-shot button.
                                // A tap starts its labelled task directly and leaves promptInput
                                // untouched, so any typed text stays in the field.
                                for (suggestion in listOf("打开微信", "刷小红书热点", "看抖音热榜")) {
                                        FilterChip(
                                                selected = false,
                                                onClick = {
                                                        MobileAgentEngine.startTask(
                                                                suggestion,
                                                                settings,
                                                        )
                                                },
                                                label = { Text(suggestion) },
                                        )
                                }
                        }
                }
        }
}
