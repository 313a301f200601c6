package com.fenrivia.app.ui.classify

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable


// Placeholder until its issue lands.
@Composable
fun ClassifyScreen(onFilm: (Long) -> Unit) {
    Text("分类")
}
