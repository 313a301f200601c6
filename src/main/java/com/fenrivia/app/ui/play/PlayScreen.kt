package com.fenrivia.app.ui.play

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.compose.PlayerSurface
import com.fenrivia.app.FenriViaApp
import com.fenrivia.app.data.dto.FilmDetail
import com.fenrivia.app.data.dto.PlaySource
import com.fenrivia.app.data.local.PlayabilityCache
import com.fenrivia.app.data.local.WatchHistoryEntity
import com.fenrivia.app.data.repo.FilmRepository
import com.fenrivia.app.ui.favorites.backIcon
import com.fenrivia.app.ui.theme.Accent
import com.fenrivia.app.ui.theme.TextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How often the watch position is saved while the film plays. */
private const val SAVE_INTERVAL_MS = 5_000L

/**
 * Plays one source of a film (playFrom; the first source when it is blank or unknown) from the
 * given episode and position, lists its episodes to switch, and keeps the film's watch history.
 * A film whose media cannot be played is marked dead in PlayabilityCache; playing clears the mark.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PlayScreen(filmId: Long, playFrom: String, initialEpisode: Int, resumeMs: Long, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var result by remember(filmId) { mutableStateOf<Result<FilmDetail?>?>(null) }
    LaunchedEffect(filmId) {
        result = if (filmId == 0L) Result.success(null) else FilmRepository.detail(filmId)
    }
    val film = result?.getOrNull()
    val source: PlaySource? = film?.sources?.let { all -> all.firstOrNull { it.playFrom == playFrom } ?: all.firstOrNull() }
    var episode by remember { mutableIntStateOf(initialEpisode) }
    // The resume position applies to the first episode played only.
    var startMs by remember { mutableLongStateOf(resumeMs) }
    var failed by remember { mutableStateOf(false) }
    var playing by remember { mutableStateOf(false) }

    val player = remember { ExoPlayer.Builder(context).build() }
    // What a history row records for the episode now in the player, read when it is saved.
    val current by rememberUpdatedState(
        if (film != null && source != null) {
            WatchHistoryEntity(
                filmId = film.filmId,
                playFrom = source.playFrom,
                episode = episode,
                positionMs = 0L,
                name = film.name,
                poster = film.poster,
                episodeName = source.episodes.getOrNull(episode)?.name ?: "",
            )
        } else null
    )
    fun historyNow(): WatchHistoryEntity? = current?.takeIf { player.playbackState == Player.STATE_READY }?.copy(
        positionMs = player.currentPosition,
        durationMs = player.duration,
        updatedAt = System.currentTimeMillis(),
    )

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing = isPlaying
                if (isPlaying) {
                    failed = false
                    scope.launch { PlayabilityCache.clearDead(context, filmId) }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                failed = true
                scope.launch { PlayabilityCache.markDead(context, filmId) }
            }
        }
        player.addListener(listener)
        onDispose {
            // Saved outside the screen's scope, which ends with it.
            historyNow()?.let { h -> CoroutineScope(Dispatchers.IO).launch { FenriViaApp.instance.localRepository.saveHistory(h) } }
            player.removeListener(listener)
            player.release()
        }
    }

    LaunchedEffect(source, episode) {
        val url = source?.episodes?.getOrNull(episode)?.url ?: return@LaunchedEffect
        player.setMediaItem(MediaItem.fromUri(FilmRepository.mediaUrl(url)))
        player.seekTo(startMs)
        startMs = 0L
        player.prepare()
        player.play()
    }

    // Runs only while the player plays, so a screen left on a failed or paused film stays idle.
    LaunchedEffect(playing) {
        while (playing) {
            delay(SAVE_INTERVAL_MS)
            historyNow()?.let { FenriViaApp.instance.localRepository.saveHistory(it) }
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = backIcon)
            Text(
                film?.name ?: "播放",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        val r = result
        when {
            r == null -> Text("加载中…", Modifier.padding(24.dp), color = TextSecondary)
            r.isFailure -> Text("加载失败：${r.exceptionOrNull()?.message}", Modifier.padding(24.dp), color = TextSecondary)
            film == null || source == null -> Text("暂无该影片", Modifier.padding(24.dp), color = TextSecondary)
            else -> Column(Modifier.verticalScroll(rememberScrollState())) {
                PlayerSurface(player, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                if (failed) Text("该片源无法播放", Modifier.padding(16.dp), color = TextSecondary)
                Text(source.name.ifEmpty { source.playFrom }, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), fontWeight = FontWeight.Bold)
                FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    source.episodes.forEachIndexed { index, ep ->
                        OutlinedButton(
                            onClick = { episode = index },
                            colors = if (index == episode) ButtonDefaults.outlinedButtonColors(contentColor = Accent)
                            else ButtonDefaults.outlinedButtonColors(),
                        ) { Text(ep.name) }
                    }
                }
            }
        }
    }
}
