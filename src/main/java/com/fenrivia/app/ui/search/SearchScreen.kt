package com.fenrivia.app.ui.search

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable


// Placeholder until its issue lands.
@Composable
fun SearchScreen(onBack: () -> Unit, onFilm: (Long) -> Unit) {
    Text("搜索")
}
