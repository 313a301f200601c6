package com.fenrivia.app.ui.torrent

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable


// Placeholder until its issue lands.
@Composable
fun TorrentPlayScreen(onBack: () -> Unit) {
    Text("种子播放")
}
