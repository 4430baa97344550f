/*
 * Hosts the bottom navigation bar on a white background and gives the shared selected-tab state to
 * the items class, along with the bar's RowScope as this.
 */
package ai.evvavel.android.ui

import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color

/**
 * 文件职责：实现 Kotlin lambda 表达式的具体逻辑。
 */
internal class NavigationBarContent(
    private val selectedTab: MutableIntState
) {
    @Composable
    operator fun invoke() {
        NavigationBar(
            containerColor = Color.White,
            content = { NavigationBarItems(selectedTab)(this) }
        )
    }
}
