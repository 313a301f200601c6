/*
 * Renders one favourite as a single-line row. Tapping the row opens it, and the trailing filled
 * heart calls onRemove.
 */
package com.fenrivia.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenrivia.app.data.local.FavoriteEntity
import com.fenrivia.app.ui.theme.Accent

@Composable
fun FavoriteListItem(row: FavoriteEntity, onClick: () -> Unit, onRemove: () -> Unit) {
    // clickable comes before padding, so the whole row, padding included, responds to taps. The
    // right padding is small because the icon button brings its own touch area.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 4.dp, 4.dp, 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the name the leftover width, so a long name gets an ellipsis instead of
        // pushing the heart off the row.
        Text(row.name, Modifier.weight(1f), fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        IconButton(onClick = onRemove) { Icon(Icons.Filled.Favorite, "取消收藏", tint = Accent) }
    }
}
