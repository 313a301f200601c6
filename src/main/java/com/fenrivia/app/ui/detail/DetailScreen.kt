/*
 * Shows one film's detail page: a title bar with a favourite toggle, then facts, synopsis, one
 * episode block per play source and a row of related films. loadFilm gets the detail through
 * produceState, keyed on the film id and a reload counter. filmStatus turns a missing film into a
 * status line. The favourite icon follows a repository flow and the dimmed related cards follow
 * PlayabilityCache. ScreenTitleBar is also used by the history screen.
 */
package com.fenrivia.app.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenrivia.app.FenriViaApp
import com.fenrivia.app.data.dto.FilmDetail
import com.fenrivia.app.data.dto.PlaySource
import com.fenrivia.app.data.local.FavoriteEntity
import com.fenrivia.app.data.local.PlayabilityCache
import com.fenrivia.app.data.repo.FilmRepository
import com.fenrivia.app.ui.components.FilmPosterCard
import com.fenrivia.app.ui.favorites.backIcon
import com.fenrivia.app.ui.theme.Accent
import com.fenrivia.app.ui.theme.TextSecondary
import kotlinx.coroutines.launch

@Composable
fun DetailScreen(filmId: Long, onBack: () -> Unit, onPlay: (Long, String, Int) -> Unit, onNavigateToDetail: (Long) -> Unit) {
    val repo = FenriViaApp.instance.localRepository
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bumped by the retry button. As a produceState key, it reruns the detail fetch.
    var reload by remember { mutableIntStateOf(0) }
    val result = loadFilm(filmId, reload)
    // Remembered per filmId, so opening another film subscribes to that film's flow. Reads false
    // until the first emission.
    val isFavorite by remember(filmId) { repo.observeIsFavorite(filmId) }.collectAsState(initial = false)
    val deadIds by remember { PlayabilityCache.deadIds(context) }.collectAsState(initial = emptySet())
    val film = result?.getOrNull()

    Column(Modifier.fillMaxSize()) {
        ScreenTitleBar(film?.name ?: "详情", onBack) {
            if (film != null) IconButton(onClick = {
                scope.launch {
                    // The branch depends on isFavorite as last emitted. The icon flips only when
                    // the flow reports the change.
                    if (isFavorite) repo.removeFavorite(film.filmId)
                    else repo.addFavorite(FavoriteEntity(film.filmId, film.name, film.poster))
                }
            }) {
                Icon(if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, if (isFavorite) "取消收藏" else "收藏", tint = Accent)
            }
        }

        // film is null while loading, after a failure and when the result holds no film;
        // filmStatus picks the text for each case.
        if (film == null) Column(Modifier.padding(24.dp)) {
            Text(filmStatus(result), color = TextSecondary)
            // Retry is offered only on failure, not for an empty success.
            if (result?.isFailure == true) TextButton(onClick = { reload++ }) { Text("重试") }
        } else LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            item {
                Column {
                    // Empty year or area is dropped before joining, so a lone year prints without
                    // a separator, and if both are empty the line is hidden.
                    val facts = listOf(film.year, film.area).filter { it.isNotEmpty() }.joinToString(" · ")
                    if (facts.isNotEmpty()) Text(facts, color = TextSecondary, fontSize = 13.sp)
                    if (film.actors.isNotEmpty()) Text("主演：${film.actors}", color = TextSecondary, fontSize = 13.sp)
                    if (film.intro.isNotEmpty()) Text(film.intro, Modifier.padding(vertical = 8.dp), fontSize = 14.sp)
                }
            }
            // Keyed by playFrom, so each source needs a distinct playFrom. -1 highlights no
            // episode, and the tapped index goes to onPlay together with the source's playFrom.
            items(film.sources, key = { it.playFrom }) { source ->
                SourceEpisodes(source, -1, Modifier.padding(vertical = 8.dp)) { onPlay(film.filmId, source.playFrom, it) }
            }
            if (film.related.isNotEmpty()) item {
                Column(Modifier.padding(vertical = 8.dp)) {
                    Text("相关推荐", fontWeight = FontWeight.Bold)
                    LazyRow {
                        items(film.related, key = { it.filmId }) { card ->
                            FilmPosterCard(card, { onNavigateToDetail(card.filmId) }, isDead = card.filmId in deadIds)
                        }
                    }
                }
            }
        }
    }
}

/** Null while loading; film 0 is none. */
@Composable
internal fun loadFilm(filmId: Long, reload: Int = 0): Result<FilmDetail?>? =
    produceState<Result<FilmDetail?>?>(null, filmId, reload) {
        // Film id 0 returns a successful null without calling the repository; filmStatus then
        // shows 暂无该影片.
        value = if (filmId == 0L) Result.success(null) else FilmRepository.detail(filmId)
    }.value

internal fun filmStatus(result: Result<FilmDetail?>?): String = when {
    result == null -> "加载中…"
    result.isFailure -> "加载失败：${result.exceptionOrNull()?.message}"
    else -> "暂无该影片"
}

/** A source's name over its episode buttons, the selected one in the accent colour. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SourceEpisodes(source: PlaySource, selected: Int, modifier: Modifier, onClick: (Int) -> Unit) {
    Column(modifier) {
        // A source with an empty name is labelled with its playFrom instead.
        Text(source.name.ifEmpty { source.playFrom }, fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            source.episodes.forEachIndexed { index, episode ->
                OutlinedButton(onClick = { onClick(index) }) { Text(episode.name, color = if (index == selected) Accent else Color.Unspecified) }
            }
        }
    }
}

@Composable
internal fun ScreenTitleBar(title: String, onBack: () -> Unit, actions: @Composable () -> Unit = {}) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack, content = backIcon)
        Text(title, Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // actions come after the weighted title, so they stay at the right edge however long the
        // title is.
        actions()
    }
}
