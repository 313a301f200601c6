/*
 * Tab label whose weight follows selection: bold when tabIndex equals this tab's index, normal
 * otherwise, and it recomposes as tabIndex changes.
 */
package com.fenrivia.app.ui.torrent

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight

@Composable
fun TabTitle(
    title: String,
    index: Int,
    tabIndex: MutableIntState
) {
    Text(
        title,
        fontWeight = if (tabIndex.intValue == index) FontWeight.Bold else FontWeight.Normal
    )
}
