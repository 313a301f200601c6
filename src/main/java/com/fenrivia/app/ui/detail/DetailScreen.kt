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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenrivia.app.FenriViaApp
import com.fenrivia.app.data.dto.FilmDetail
import com.fenrivia.app.data.local.FavoriteEntity
import com.fenrivia.app.data.local.PlayabilityCache
import com.fenrivia.app.data.repo.FilmRepository
import com.fenrivia.app.ui.components.FilmPosterCard
import com.fenrivia.app.ui.favorites.backIcon
import com.fenrivia.app.ui.theme.Accent
import com.fenrivia.app.ui.theme.TextSecondary
import kotlinx.coroutines.launch

/**
 * A film's page: its info, its sources with their episodes (an episode plays), the favorite heart
 * and the related films. Film 0 or one the server does not know shows that there is no such film.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DetailScreen(filmId: Long, onBack: () -> Unit, onPlay: (Long, String, Int) -> Unit, onNavigateToDetail: (Long) -> Unit) {
    val repo = FenriViaApp.instance.localRepository
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null while loading; bumping reload asks the server again after a failure.
    var result by remember(filmId) { mutableStateOf<Result<FilmDetail?>?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    LaunchedEffect(filmId, reload) {
        result = if (filmId == 0L) Result.success(null) else FilmRepository.detail(filmId)
    }
    val isFavorite by remember(filmId) { repo.observeIsFavorite(filmId) }.collectAsState(initial = false)
    val deadIds by remember { PlayabilityCache.deadIds(context) }.collectAsState(initial = emptySet())
    val film = result?.getOrNull()

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = backIcon)
            Text(
                film?.name ?: "详情",
                Modifier.weight(1f),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (film != null) {
                IconButton(onClick = {
                    scope.launch {
                        if (isFavorite) repo.removeFavorite(film.filmId)
                        else repo.addFavorite(FavoriteEntity(film.filmId, film.name, film.poster))
                    }
                }) {
                    Icon(
                        if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = if (isFavorite) "取消收藏" else "收藏",
                        tint = Accent,
                    )
                }
            }
        }

        val r = result
        when {
            r == null -> Text("加载中…", Modifier.padding(24.dp), color = TextSecondary)
            r.isFailure -> Column(Modifier.padding(24.dp)) {
                Text("加载失败：${r.exceptionOrNull()?.message}", color = TextSecondary)
                TextButton(onClick = { reload++ }) { Text("重试") }
            }
            film == null -> Text("暂无该影片", Modifier.padding(24.dp), color = TextSecondary)
            else -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                item {
                    Column {
                        val facts = listOf(film.year, film.area).filter { it.isNotEmpty() }.joinToString(" · ")
                        if (facts.isNotEmpty()) Text(facts, color = TextSecondary, fontSize = 13.sp)
                        if (film.actors.isNotEmpty()) Text("主演：${film.actors}", color = TextSecondary, fontSize = 13.sp)
                        if (film.intro.isNotEmpty()) Text(film.intro, Modifier.padding(vertical = 8.dp), fontSize = 14.sp)
                    }
                }
                items(film.sources, key = { it.playFrom }) { source ->
                    Column(Modifier.padding(vertical = 8.dp)) {
                        Text(source.name.ifEmpty { source.playFrom }, fontWeight = FontWeight.Bold)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            source.episodes.forEachIndexed { index, episode ->
                                OutlinedButton(onClick = { onPlay(film.filmId, source.playFrom, index) }) {
                                    Text(episode.name)
                                }
                            }
                        }
                    }
                }
                if (film.related.isNotEmpty()) {
                    item {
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
    }
}
