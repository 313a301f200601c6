/*
 * Lazy row and grid wrappers for film cards, plus a row of watch-history cards with progress bars.
 * FilmRow and FilmGrid remember an item-content builder keyed on the list, the callback, hideDead
 * and the dead-id state. They then pass it per-index keys taken from filmId and content types
 * taken from the list. HistoryRow draws its cards inline.
 */
package com.fenrivia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenrivia.app.data.dto.FilmCard
import com.fenrivia.app.data.local.WatchHistoryEntity
import com.fenrivia.app.ui.theme.Accent
import com.fenrivia.app.ui.theme.BgCard
import com.fenrivia.app.ui.theme.TextSecondary

@Composable
fun FilmRow(films: List<FilmCard>, onClick: (FilmCard) -> Unit, dead: State<Collection<Any?>>, hideDead: Boolean = false) {
    // dead is passed as a State rather than its current set. A change inside the set therefore
    // leaves this remember key alone; only a different State instance rebuilds the content.
    val content = remember(films, onClick, hideDead, dead) { FilmRowItemContent(films, onClick, hideDead, dead) }
    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp)) {
        // Item keys come from filmId, so each list must hold a film only once.
        items(
            films.size,
            key = FilmRowKey({ it.filmId }, films),
            contentType = FilmRowContentType(FilmRowNoKey, films),
        ) { content(this, it) }
    }
}

@Composable
fun FilmGrid(
    films: List<FilmCard>,
    onClick: (FilmCard) -> Unit,
    dead: State<Collection<Any?>>,
    modifier: Modifier = Modifier,
    hideDead: Boolean = false,
    state: LazyGridState = rememberLazyGridState(),
) {
    val content = remember(films, onClick, hideDead, dead) { FilmGridItemContent(films, onClick, hideDead, dead) }
    // Three fixed columns; each item spans exactly one cell.
    LazyVerticalGrid(GridCells.Fixed(3), modifier, state, contentPadding = PaddingValues(8.dp)) {
        items(
            films.size,
            key = FilmGridKey({ it.filmId }, films),
            span = FilmGridSpan({ GridItemSpan(1) }, films),
            contentType = FilmGridContentType(FilmGridNoKey, films),
        ) { content(this, it) }
    }
}

@Composable
fun HistoryRow(items: List<WatchHistoryEntity>, onClick: (WatchHistoryEntity) -> Unit) {
    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(
            items.size,
            key = HistoryRowKey({ it.filmId }, items),
            contentType = HistoryRowContentType(HistoryRowNoKey, items),
        ) { index ->
            val item = items[index]
            // Remembered per callback and item, so the click lambda stays the same object across
            // recompositions.
            val click = remember(onClick, item) { HistoryRowClick(onClick, item) }
            // Position divided by duration, clamped to 0..1. E.g. 30 000 of 120 000 ms gives 0.25;
            // a duration of 0 or less shows an empty bar.
            val progress = if (item.durationMs > 0) (item.positionMs.toFloat() / item.durationMs).coerceIn(0f, 1f) else 0f
            Column(
                Modifier.width(150.dp).background(BgCard, RoundedCornerShape(8.dp)).clickable(onClick = click).padding(8.dp)
            ) {
                Text(item.name, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(item.episodeName, color = TextSecondary, fontSize = 11.sp, maxLines = 1)
                LinearProgressIndicator(
                    progress = remember(progress) { HistoryRowProgress(progress) },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    color = Accent,
                )
            }
        }
    }
}
