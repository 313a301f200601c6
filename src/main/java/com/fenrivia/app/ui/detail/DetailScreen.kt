package com.fenrivia.app.ui.detail

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable


// Placeholder until its issue lands.
@Composable
fun DetailScreen(filmId: Long, onBack: () -> Unit, onPlay: (Long, String, Int) -> Unit, onNavigateToDetail: (Long) -> Unit) {
    Text("详情")
}
