/*
 * Shows the favorites saved on this device as a list under a header with a back button and a
 * title. The repository's favorites flow is collected as Compose state starting from an empty
 * list, so the empty hint shows until the first emission arrives. Tapping a row passes its film id
 * to onOpenDetail. Removing a row launches the repository delete in a coroutine, and the list
 * redraws when the flow emits the updated favorites.
 */
package com.fenrivia.app.ui.favorites

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenrivia.app.FenriViaApp
import com.fenrivia.app.ui.components.FavoriteListItem
import com.fenrivia.app.ui.theme.TextSecondary

import kotlinx.coroutines.launch

@Composable
fun FavoritesScreen(
    onBack: () -> Unit,
    onOpenDetail: (Long) -> Unit,
) {
    val favorites by FenriViaApp.instance.localRepository.observeFavorites().collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = backIcon)
            Text("我的收藏", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }

        if (favorites.isEmpty()) {
            Text(
                text = "暂无收藏\n在详情页点 ♡ 即可收藏到本机",
                modifier = Modifier.padding(24.dp),
                color = TextSecondary,
                fontSize = 14.sp,
            )
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // Keying rows by filmId keeps each row's state tied to its film when other rows
                // are removed; two entries with the same filmId would make LazyColumn throw.
                items(favorites, key = { it.filmId }) { row ->
                    FavoriteListItem(
                        row,
                        { onOpenDetail(row.filmId) },
                        {
                            // The scope belongs to this composition, so a delete still running
                            // when the screen leaves is cancelled.
                            scope.launch {
                                FenriViaApp.instance.localRepository.removeFavorite(row.filmId)
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Icon content for a back button, internal so any IconButton in this module can reuse it.
 */
internal val backIcon = @Composable {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回"
    )
}
