/*
 * Renders one download-record row of a lazy list by index. It checks on every composition whether
 * the record's file is still a regular file and picks the subtitle from that check. Play and
 * delete handlers are remembered per record and share the player and the error and playing-file
 * states.
 */
package com.fenrivia.app.ui.downloads

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.fenrivia.app.data.torrent.TorrentDownloadRecord
import java.io.File

class RecordItemContent(
    private val items: List<TorrentDownloadRecord>,
    private val player: ExoPlayer,
    private val mediaSourceFactory: ProgressiveMediaSource.Factory,
    private val errorState: MutableState<String?>,
    private val playFileState: MutableState<File?>
) {
    /**
     * Renders one row; scope is received but never used, and index must be within items.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val rec = items[index]
        // When the file exists, the size comes from the recorded totalBytes, not from disk;
        // otherwise the size is replaced by a missing-file label.
        DownloadItem(
            title = rec.fileName,
            subtitle = if (File(rec.filePath).isFile) "${rec.torrentName} · ${formatSize(rec.totalBytes)}" else "${rec.torrentName} · 文件已不存在",
            onPlay = remember(player, mediaSourceFactory, rec) {
                // The remember keys leave out errorState and playFileState, so only a new player,
                // factory or record rebuilds this handler.
                PlayRecordAction(rec, player, mediaSourceFactory, errorState, playFileState)
            },
            onDelete = remember(player, rec) { DeleteRecordAction(rec, player, playFileState) }
        )
    }
}
