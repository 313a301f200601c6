/*
 * Draws the secondary tab-row indicator in the accent color under the tab that tabIndex selects.
 */
package com.fenrivia.app.ui.torrent

import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import com.fenrivia.app.ui.theme.accent

@Composable
fun TabIndicator(
    positions: List<TabPosition>,
    tabIndex: MutableIntState
) {
    // Drawing is skipped when the index is at or past the list size, so three positions with index
    // 3 draw nothing instead of throwing.
    if (tabIndex.intValue < positions.size) {
        TabRowDefaults.SecondaryIndicator(
            modifier = with(TabRowDefaults) { Modifier.tabIndicatorOffset(positions[tabIndex.intValue]) },
            color = accent
        )
    }
}
