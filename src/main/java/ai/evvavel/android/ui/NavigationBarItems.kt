/*
 * Draws the four bottom navigation entries, binding each one to a fixed index from 0 to 3 in a
 * shared mutable int state. An entry is highlighted when the state equals its index. Clicking an
 * entry writes its index back, so the highlight moves on the next recomposition.
 */
package ai.evvavel.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/**
 * 文件职责：实现 Kotlin lambda 表达式的具体逻辑。
 */
internal class NavigationBarItems(
    private val selectedTab: MutableIntState
) {
    /**
     * A selectedTab value outside 0 to 3 highlights no entry, because each item compares against
     * its own literal index.
     */
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        // Each icon gets a null content description, which leaves the text label as the only
        // description of the entry.
        scope.NavigationBarItem(
            selected = selectedTab.intValue == 0,
            onClick = { selectedTab.intValue = 0 },
            icon = { Icon(Icons.Default.Home, contentDescription = null) },
            label = { Text("首页") }
        )

        scope.NavigationBarItem(
            selected = selectedTab.intValue == 1,
            onClick = { selectedTab.intValue = 1 },
            icon = { Icon(Icons.Default.List, contentDescription = null) },
            label = { Text("任务") }
        )

        scope.NavigationBarItem(
            selected = selectedTab.intValue == 2,
            onClick = { selectedTab.intValue = 2 },
            icon = { Icon(Icons.Default.Info, contentDescription = null) },
            label = { Text("日志") }
        )

        scope.NavigationBarItem(
            selected = selectedTab.intValue == 3,
            onClick = { selectedTab.intValue = 3 },
            icon = { Icon(Icons.Default.Settings, contentDescription = null) },
            label = { Text("设置") }
        )
    }
}
