/*
 * Renders an editable card for a draft settings value that lives in a shared MutableState, shown
 * as one item of a lazy list. Each text field writes back by copying the whole EvvaVelSettings
 * with one field changed and assigning it to draftState. Compose then recomposes with the new
 * text. Nothing is handed on until the button passes the current draft to onSave. The fields shown
 * depend on presetId: "desktop-bridge" gets URL and PIN fields, and any other preset gets base
 * URL, model and API key fields.
 */
package ai.evvavel.android.ui

import ai.evvavel.android.data.EvvaVelSettings
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * The caller owns draftState and may read it elsewhere. context is used only for the confirmation
 * toast.
 */
internal class ModelsDraftCardItem(
    private val draftState: MutableState<EvvaVelSettings>,
    private val onSave: (EvvaVelSettings) -> Unit,
    private val context: Context,
) {
    /**
     * Content is an extension on LazyItemScope, so it can only be called from inside a lazy list's
     * item content.
     */
    @Composable
    fun LazyItemScope.Content() {
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.White,
            ),
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // This is an exact string match, so any other presetId, including an empty one,
                // falls to the generic branch. Switching branches does not clear the hidden
                // fields, because each copy changes only the field being edited.
                if (draftState.value.presetId == "desktop-bridge") {
                    Text(text = "电脑局域网免 Key 配对", fontWeight = FontWeight.Bold)
                    val desktopBridgeUrl = draftState.value.desktopBridgeUrl
                    // Reading draftState.value during composition subscribes this card to it, so
                    // each keystroke's copy redraws the field with the new text.
                    OutlinedTextField(
                        value = desktopBridgeUrl,
                        onValueChange = { draftState.value = draftState.value.copy(desktopBridgeUrl = it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { desktopBridgeUrlLabel() },
                        placeholder = { desktopBridgeUrlPlaceholder() },
                    )
                    val desktopBridgePin = draftState.value.desktopBridgePin
                    OutlinedTextField(
                        value = desktopBridgePin,
                        onValueChange = { draftState.value = draftState.value.copy(desktopBridgePin = it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { desktopBridgePinLabel() },
                    )
                } else {
                    Text(text = "模型连接配置", fontWeight = FontWeight.Bold)
                    val baseUrl = draftState.value.baseUrl
                    OutlinedTextField(
                        value = baseUrl,
                        onValueChange = { draftState.value = draftState.value.copy(baseUrl = it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { baseUrlLabel() },
                    )
                    val model = draftState.value.model
                    OutlinedTextField(
                        value = model,
                        onValueChange = { draftState.value = draftState.value.copy(model = it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { modelLabel() },
                    )
                    val apiKey = draftState.value.apiKey
                    // The key is masked on screen only; the apiKey in the draft keeps the typed
                    // characters unchanged. A new transformation object is created on every
                    // recomposition.
                    val transformation = PasswordVisualTransformation()
                    OutlinedTextField(
                        value = apiKey,
                        onValueChange = { draftState.value = draftState.value.copy(apiKey = it) },
                        modifier = Modifier.fillMaxWidth(),
                        visualTransformation = transformation,
                        label = { apiKeyLabel() },
                    )
                }
                // onSave receives the draft as it stands at tap time. The toast shows as soon as
                // onSave returns, because no result from onSave is checked.
                Button(
                    onClick = {
                        onSave(draftState.value)
                        Toast.makeText(context, "已保存模型配置", Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = { saveButtonLabel() },
                )
            }
        }
    }
}

@Composable
private fun desktopBridgeUrlLabel() = Text("电脑桥接地址")

@Composable
private fun desktopBridgeUrlPlaceholder() = Text("http://电脑局域网IP:8766/v1")

@Composable
private fun desktopBridgePinLabel() = Text("配对 PIN")

@Composable
private fun baseUrlLabel() = Text("Base URL")

@Composable
private fun modelLabel() = Text("模型名")

@Composable
private fun apiKeyLabel() = Text("API Key")

@Composable
private fun saveButtonLabel() = Text("保存")
