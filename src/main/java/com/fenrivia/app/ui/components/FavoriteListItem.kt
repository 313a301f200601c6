package com.fenrivia.app.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.fenrivia.app.data.local.FavoriteEntity

// Placeholder until its issue lands.
@Composable
fun FavoriteListItem(row: FavoriteEntity, onClick: () -> Unit, onRemove: () -> Unit) {
    Text(row.name)
}
