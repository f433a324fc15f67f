/*
 * Emits one navigation bar item per Tab entry, in enum order. The item matching tabState is shown
 * selected, and clicking an item writes its tab back.
 */
package es.dorvaria.greatcloud.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class NavigationBarItemsContent(
    private val tabState: MutableState<Tab>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Each click lambda is remembered per tab so it stays stable across recompositions.
        Tab.entries.forEach { tab ->
            scope.NavigationBarItem(
                selected = selectedTab(tabState) == tab,
                onClick = remember(tab) { { setSelectedTab(tabState, tab) } },
                icon = { TabIcon(tab) },
                label = { TabLabel(tab) },
            )
        }
    }
}
