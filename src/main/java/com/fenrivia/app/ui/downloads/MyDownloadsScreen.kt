/*
 * Lists finished torrent downloads and the other video files in the downloads folder, and plays
 * them in an inline ExoPlayer. The screen creates one player and one progressive media source
 * factory, which all rows share through play. The effect's disposal result handles the player when
 * the screen leaves composition. Shared error and current-file states drive the red message and
 * whether the player surface is shown. Deleting a file first stops playback if that file is
 * playing, then bumps a file-level counter so the folder is listed again.
 */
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
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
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

/**
 * Compared with the lowercased extension, so .MP4 and .mp4 both match.
 */
private val VIDEO_EXTENSIONS = setOf("mp4", "mkv", "avi", "mov", "flv", "wmv", "webm", "m4v", "ts", "rmvb", "3gp")

/** Bumped when a loose file is deleted, so the screen lists the downloads folder again. */
private val looseFilesVersion = mutableIntStateOf(0)

/** Finished torrent downloads and loose video files in the downloads folder. */
@Composable
fun MyDownloadsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val player = remember { ExoPlayer.Builder(context).build() }
    val mediaSourceFactory = remember { ProgressiveMediaSource.Factory(DefaultDataSource.Factory(context)) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val playFileState = remember { mutableStateOf<File?>(null) }
    // The listener writes playback failures into errorState. The block's result,
    // ReleasePlayerOnDispose(player), supplies the disposal.
    DisposableEffect(player) {
        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                errorState.value = "播放失败：${error.message}"
            }
        })
        ReleasePlayerOnDispose(player)
    }

    val allRecords by TorrentDownloadStore.records.collectAsState()
    // Only finished records are shown, but unfinished ones still exclude their files from the
    // loose list below.
    val records = remember(allRecords) { allRecords.filter { it.isFinished } }
    val looseFiles = remember(allRecords, looseFilesVersion.intValue) {
        // Holds the paths of every record, finished or not. Absolute paths are compared on both
        // sides, so a record stored with a relative path still matches.
        val named = allRecords.map { File(it.filePath).absolutePath }.toSet()
        // listFiles gives null for a missing or unreadable folder, and orEmpty turns that into no
        // files. The newest modified file comes first.
        TorrentDownloadStore.downloadsDir.listFiles().orEmpty()
            .filter { it.isFile && it.extension.lowercase() in VIDEO_EXTENSIONS && it.absolutePath !in named }
            .sortedByDescending { it.lastModified() }
    }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = MyDownloadsIcons.backIcon)
            Text("我的下载", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        // key(file) gives the surface a new identity for each file played.
        playFileState.value?.let { key(it) { PlayerSurface(player, Modifier.fillMaxWidth().aspectRatio(16f / 9f)) } }
        errorState.value?.let { Text(it, Modifier.padding(16.dp, 8.dp), color = Color(0xFFFF8A80), fontSize = 13.sp) }
        if (records.isEmpty() && looseFiles.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("还没有下载内容", color = TextMuted) }
        } else LazyColumn(Modifier.fillMaxSize()) {
            // Record rows come first, then loose files. They are keyed by record id and by
            // absolute path.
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
                contentType = ItemContentTypeAtAlt(DefaultFileContentType, looseFiles),
            ) { fileContent(this, it) }
        }
    }
}

@Composable
internal fun DownloadItem(title: String, subtitle: String, onPlay: () -> Unit, onDelete: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .background(BgCard, RoundedCornerShape(8.dp)).clickable(onClick = onPlay).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.PlayArrow, null, tint = Accent)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(subtitle, fontSize = 12.sp, color = TextMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        IconButton(onClick = onDelete, content = MyDownloadsIcons.deleteIcon)
    }
}

internal fun formatSize(bytes: Long): String = when {
    // Thresholds are binary powers: 1 572 864 bytes reaches 1 shl 20 and prints 1.5 MB. Locale.US
    // keeps the dot as the decimal separator.
    bytes >= 1L shl 30 -> "%.2f GB".format(Locale.US, bytes / 1024.0 / 1024 / 1024)
    bytes >= 1L shl 20 -> "%.1f MB".format(Locale.US, bytes / 1024.0 / 1024)
    bytes >= 1L shl 10 -> "%.1f KB".format(Locale.US, bytes / 1024.0)
    else -> "$bytes B"
}

internal fun play(
    player: ExoPlayer,
    mediaSourceFactory: ProgressiveMediaSource.Factory,
    errorState: MutableState<String?>,
    playFileState: MutableState<File?>,
    path: String,
) {
    val file = File(path)
    // A missing file only sets the message and leaves current playback untouched.
    if (!file.isFile) return run { errorState.value = "文件不存在：${file.name}" }
    errorState.value = null
    // setMediaSource replaces the current media, so starting a file switches away from the
    // previous one.
    player.setMediaSource(mediaSourceFactory.createMediaSource(MediaItem.fromUri(Uri.fromFile(file))))
    player.prepare()
    player.play()
    playFileState.value = file
}

internal fun deleteRecord(player: ExoPlayer, playFileState: MutableState<File?>, rec: TorrentDownloadRecord, confirm: Boolean) {
    // Nothing happens without confirmation. With it, the file is deleted first and the record
    // removed after.
    if (!confirm) return
    deleteLooseFile(player, playFileState, File(rec.filePath))
    TorrentDownloadStore.remove(rec.id)
}

/** Stops the player if it plays the file, then deletes it. */
internal fun deleteLooseFile(player: ExoPlayer, playFileState: MutableState<File?>, file: File) {
    // Compared by absolute path, so a relative path to the playing file still matches.
    if (playFileState.value?.absolutePath == file.absolutePath) {
        player.stop()
        player.clearMediaItems()
        playFileState.value = null
    }
    // The counter is bumped whether or not the delete succeeded, so the new listing shows what is
    // actually left on disk.
    file.delete()
    looseFilesVersion.intValue++
}
