package com.fenrivia.app.ui.downloads

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.compose.PlayerSurface
import com.fenrivia.app.data.torrent.TorrentDownloadRecord
import com.fenrivia.app.data.torrent.TorrentDownloadStore
import com.fenrivia.app.ui.theme.Accent
import com.fenrivia.app.ui.theme.BgCard
import com.fenrivia.app.ui.theme.TextMuted
import java.io.File
import java.util.Locale

private val VIDEO_EXTENSIONS = setOf("mp4", "mkv", "avi", "mov", "flv", "wmv", "webm", "m4v", "ts", "rmvb", "3gp")

/** Bumped when a loose file is deleted, so the screen lists the downloads folder again. */
private val looseFilesVersion = mutableIntStateOf(0)

/** Finished torrent downloads and the loose video files in the downloads folder; each plays and deletes. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyDownloadsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val player = remember { ExoPlayer.Builder(context).build() }
    val mediaSourceFactory = remember { ProgressiveMediaSource.Factory(DefaultDataSource.Factory(context)) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val playFileState = remember { mutableStateOf<File?>(null) }
    DisposableEffect(player) {
        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                errorState.value = "播放失败：${error.message}"
            }
        })
        ReleasePlayerOnDispose(player)
    }

    val allRecords by TorrentDownloadStore.records.collectAsState()
    val records = remember(allRecords) { allRecords.filter { it.isFinished } }
    val looseFiles = remember(allRecords, looseFilesVersion.intValue) {
        val named = allRecords.map { File(it.filePath).absolutePath }.toSet()
        TorrentDownloadStore.downloadsDir.listFiles().orEmpty()
            .filter { it.isFile && it.extension.lowercase() in VIDEO_EXTENSIONS && it.absolutePath !in named }
            .sortedByDescending { it.lastModified() }
    }
    val playFile = playFileState.value
    val error = errorState.value

    // The compiler would hoist a capture-free title lambda into a ComposableSingletons class of this
    // file's name, which `ComposableSingletons$MyDownloadsScreenKt` already declares; it captures title.
    val title = "我的下载"
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onClick = onBack, content = `ComposableSingletons$MyDownloadsScreenKt`.lambda_1) },
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (playFile != null) {
                key(playFile) { PlayerSurface(player, Modifier.fillMaxWidth().aspectRatio(16f / 9f)) }
            }
            if (error != null) {
                Text(error, color = Color(0xFFFF8A80), fontSize = 13.sp, modifier = Modifier.padding(16.dp, 8.dp))
            }
            if (records.isEmpty() && looseFiles.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("还没有下载内容", color = TextMuted)
                }
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    val recordContent = RecordItemContent(records, player, mediaSourceFactory, errorState, playFileState)
                    items(
                        records.size,
                        key = ItemKeyAt({ it.id }, records),
                        contentType = ItemContentTypeAt(DefaultItemContentType, records),
                    ) { recordContent(this, it) }
                    val fileContent = FileItemContent(looseFiles, player, mediaSourceFactory, errorState, playFileState)
                    items(
                        looseFiles.size,
                        key = ItemKeyAtAlt({ it.absolutePath }, looseFiles),
                        contentType = ItemContentTypeAtAlt(DefaultItemKey, looseFiles),
                    ) { fileContent(this, it) }
                }
            }
        }
    }
}

/** One downloaded file: tapping the row plays it, the bin deletes it. */
@Composable
internal fun DownloadItem(title: String, subtitle: String, onPlay: () -> Unit, onDelete: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .background(BgCard, RoundedCornerShape(8.dp)).clickable(onClick = onPlay).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.PlayArrow, contentDescription = null, tint = Accent)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(subtitle, fontSize = 12.sp, color = TextMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        IconButton(onClick = onDelete, content = `ComposableSingletons$MyDownloadsScreenKt`.lambda_2)
    }
}

internal fun formatSize(bytes: Long): String = when {
    bytes >= 1L shl 30 -> String.format(Locale.US, "%.2f GB", bytes / (1L shl 30).toDouble())
    bytes >= 1L shl 20 -> String.format(Locale.US, "%.1f MB", bytes / (1L shl 20).toDouble())
    bytes >= 1L shl 10 -> String.format(Locale.US, "%.1f KB", bytes / (1L shl 10).toDouble())
    else -> "$bytes B"
}

/** Plays the file at path in the screen's player; a missing file is reported instead. */
internal fun play(
    player: ExoPlayer,
    mediaSourceFactory: ProgressiveMediaSource.Factory,
    errorState: MutableState<String?>,
    playFileState: MutableState<File?>,
    path: String,
) {
    val file = File(path)
    if (!file.isFile) {
        errorState.value = "文件不存在：${file.name}"
        return
    }
    errorState.value = null
    player.setMediaSource(mediaSourceFactory.createMediaSource(MediaItem.fromUri(Uri.fromFile(file))))
    player.prepare()
    player.play()
    playFileState.value = file
}

/** Removes the record and its file once confirmed; the player stops if it was playing that file. */
internal fun deleteRecord(player: ExoPlayer, playFileState: MutableState<File?>, rec: TorrentDownloadRecord, confirm: Boolean) {
    if (!confirm) return
    val file = File(rec.filePath)
    stopIfPlaying(player, playFileState, file)
    file.delete()
    TorrentDownloadStore.remove(rec.id)
}

/** Deletes a file that no record names; the player stops if it was playing it. */
internal fun deleteLooseFile(player: ExoPlayer, playFileState: MutableState<File?>, file: File) {
    stopIfPlaying(player, playFileState, file)
    file.delete()
    looseFilesVersion.intValue++
}

private fun stopIfPlaying(player: ExoPlayer, playFileState: MutableState<File?>, file: File) {
    if (playFileState.value?.absolutePath != file.absolutePath) return
    player.stop()
    player.clearMediaItems()
    playFileState.value = null
}
