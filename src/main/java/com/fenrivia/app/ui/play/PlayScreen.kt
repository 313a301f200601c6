package com.fenrivia.app.ui.play

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable


// Placeholder until its issue lands.
@Composable
fun PlayScreen(filmId: Long, playFrom: String, initialEpisode: Int, resumeMs: Long, onBack: () -> Unit) {
    Text("播放")
}
