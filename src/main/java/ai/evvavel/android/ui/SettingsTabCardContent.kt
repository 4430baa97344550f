/*
 * Renders the settings card body: app info, the current update-check state, update actions and a
 * privacy note. The caller owns the UpdateCheckState and both callbacks. This code only reads the
 * state and sends button clicks back through onClickUpdate or onCheckUpdate, so any state change
 * must come from the caller and recompose this content.
 */
package ai.evvavel.android.ui

import ai.evvavel.android.agent.UpdateCheckState
import ai.evvavel.android.agent.UpdateOffer
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Extends ColumnScope, so it has to be called inside a column-like parent such as a Card's
 * content. The context is used only to launch the homepage intent.
 */
@Composable
internal fun ColumnScope.SettingsTabCardContent(
    updateState: UpdateCheckState,
    onClickUpdate: (UpdateOffer) -> Unit,
    onCheckUpdate: () -> Unit,
    context: Context,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "关于灵控 Android 版与一键更新",
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "当前版本：v1.1.0 (Build 110)",
            fontSize = 13.sp,
        )
        // Idle, Checking and UpToDate are matched by equality, while Available and Failed are
        // matched by type so that their offer and message can be read.
        when (updateState) {
            UpdateCheckState.Idle -> Text(
                "启动时自动检测服务器新版本，也可随时手动检查。",
                color = Color(0xFF64748B),
                fontSize = 12.5.sp,
            )
            UpdateCheckState.Checking -> Text(
                "正在连接灵控更新服务器检查新版本…",
                color = AccentBlue,
                fontSize = 12.5.sp,
            )
            UpdateCheckState.UpToDate -> Text(
                "当前已是最新版本（v1.1.0）。",
                color = OkGreen,
                fontSize = 12.5.sp,
            )
            is UpdateCheckState.Available -> Text(
                "发现新版本 v${updateState.offer.version}：${updateState.offer.notes}",
                color = AccentBlue,
                fontSize = 12.5.sp,
            )
            is UpdateCheckState.Failed -> Text(
                updateState.message,
                color = DangerRed,
                fontSize = 12.5.sp,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The smart cast here lets the update button read the offer. Every other state falls
            // through to the check button.
            if (updateState is UpdateCheckState.Available) {
                // Keyed on the callback and the state, so the click lambda is rebuilt only when
                // either one changes, and each click passes the offer currently shown.
                val onClick = remember(onClickUpdate, updateState) {
                    { onClickUpdate(updateState.offer) }
                }
                Button(
                    onClick = onClick,
                    modifier = Modifier.weight(1f),
                ) {
                    Text("更新到 v${updateState.offer.version}")
                }
            } else {
                Button(
                    onClick = onCheckUpdate,
                    modifier = Modifier.weight(1f),
                    enabled = updateState !is UpdateCheckState.Checking,
                ) {
                    Text(if (updateState is UpdateCheckState.Checking) "检查中…" else "检查更新")
                }
            }
            // Opens the project homepage in a browser; failures are ignored.
            val openHomepage = remember(context) {
                {
                    // Any exception from startActivity, such as no app handling the view intent,
                    // is caught and dropped. NEW_TASK is added because the context may not be an
                    // Activity.
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://app-home.example"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                    // Returning Unit instead of the Result lets the lambda match the () -> Unit
                    // type that onClick expects.
                    Unit
                }
            }
            OutlinedButton(onClick = openHomepage) {
                Text("官网")
            }
        }
        Text(
            "隐私说明：灵控手机版所有配置与 API Key 仅存储在手机私有沙盒中，自动跳过所有密码输入框，绝不读取密码。",
            color = Color(0xFF64748B),
            fontSize = 12.sp,
        )
    }
}
