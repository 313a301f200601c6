package com.fenrivia.app.ui.play

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.compose.PlayerSurface
import com.fenrivia.app.FenriViaApp
import com.fenrivia.app.data.local.PlayabilityCache
import com.fenrivia.app.data.local.WatchHistoryEntity
import com.fenrivia.app.data.repo.FilmRepository
import com.fenrivia.app.ui.detail.ScreenTitleBar
import com.fenrivia.app.ui.detail.SourceEpisodes
import com.fenrivia.app.ui.detail.filmStatus
import com.fenrivia.app.ui.detail.loadFilm
import com.fenrivia.app.ui.theme.TextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Plays playFrom's source (else the first) from the given episode and position. */
@Composable
fun PlayScreen(filmId: Long, playFrom: String, initialEpisode: Int, resumeMs: Long, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val result = loadFilm(filmId)
    val film = result?.getOrNull()
    val source = film?.sources?.let { all -> all.firstOrNull { it.playFrom == playFrom } ?: all.firstOrNull() }
    var episode by remember { mutableIntStateOf(initialEpisode) }
    var startMs by remember { mutableLongStateOf(resumeMs) }
    var failed by remember { mutableStateOf(false) }
    var playing by remember { mutableStateOf(false) }

    val player = remember { ExoPlayer.Builder(context).build() }
    val current by rememberUpdatedState(
        if (film == null || source == null) null
        else WatchHistoryEntity(filmId, source.playFrom, episode, 0L, film.name, film.poster, source.episodes.getOrNull(episode)?.name ?: "")
    )
    fun historyNow() = current?.takeIf { player.playbackState == Player.STATE_READY }?.copy(
        positionMs = player.currentPosition,
        durationMs = player.duration,
        updatedAt = System.currentTimeMillis(),
    )

    DisposableEffect(player) {
        player.addListener(object : Player.Listener {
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
        })
        onDispose {
            // Outside the screen's scope, which ends with it.
            historyNow()?.let { h -> CoroutineScope(Dispatchers.IO).launch { FenriViaApp.instance.localRepository.saveHistory(h) } }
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

    // Only while playing, so a failed or paused film leaves the test idle.
    LaunchedEffect(playing) {
        while (playing) {
            delay(5_000)
            historyNow()?.let { FenriViaApp.instance.localRepository.saveHistory(it) }
        }
    }

    Column(Modifier.fillMaxSize()) {
        ScreenTitleBar(film?.name ?: "播放", onBack)
        if (film == null || source == null) Text(filmStatus(result), Modifier.padding(24.dp), color = TextSecondary)
        else Column(Modifier.verticalScroll(rememberScrollState())) {
            PlayerSurface(player, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
            if (failed) Text("该片源无法播放", Modifier.padding(16.dp), color = TextSecondary)
            SourceEpisodes(source, episode, Modifier.padding(16.dp, 8.dp)) { episode = it }
        }
    }
}
