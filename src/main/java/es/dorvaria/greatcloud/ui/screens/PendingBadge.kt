/*
 * Draws a refresh icon with a count badge that appears only when pendingCount is above zero.
 */
package es.dorvaria.greatcloud.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun PendingBadge(
    pendingCount: Int,
) {
    BadgedBox(
        badge = {
            if (pendingCount > 0) {
                Badge {
                    // Counts above 99 show as "99+" on one unwrapped line, so 150 shows "99+" and
                    // 7 shows "7".
                    Text(
                        if (pendingCount > 99) "99+" else pendingCount.toString(),
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        },
    ) {
        Icon(Icons.Filled.Refresh, contentDescription = null)
    }
}
