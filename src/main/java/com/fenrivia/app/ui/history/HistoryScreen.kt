package com.fenrivia.app.ui.history

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.fenrivia.app.data.local.WatchHistoryEntity

// Placeholder until its issue lands.
@Composable
fun HistoryScreen(onBack: () -> Unit, onPlay: (WatchHistoryEntity) -> Unit) {
    Text("观看历史")
}
