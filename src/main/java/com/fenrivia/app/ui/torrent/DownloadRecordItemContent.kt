/*
 * Renders one row of the download-history lazy list. It looks up the record at the given index,
 * builds three callbacks for that row (open the local file, continue the download, remove the
 * record) and hands them to DownloadRecordRow. The MutableState holders passed to the constructor
 * are shared with those actions, so playback, error, progress and status changes made from a row
 * reach whatever else in the screen reads the same holders.
 */
package com.fenrivia.app.ui.torrent

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.DefaultExtractorsFactory
import com.fenrivia.app.data.torrent.TorrentDownloadRecord
import com.fenrivia.app.data.torrent.TorrentFileItem
import kotlinx.coroutines.CoroutineScope

internal class DownloadRecordItemContent(
    private val items: List<TorrentDownloadRecord>,
    private val extractorsFactory: DefaultExtractorsFactory,
    private val player: ExoPlayer,
    private val scope: CoroutineScope,
    private val context: Context,
    private val error: MutableState<String?>,
    private val playFile: MutableState<java.io.File?>,
    private val needPlayRetry: MutableState<Boolean>,
    private val isPlayingOk: MutableState<Boolean>,
    private val statusHint: MutableState<String>,
    private val wantProgressivePlay: MutableState<Boolean>,
    private val selected: MutableState<TorrentFileItem?>,
    private val downloading: MutableState<Boolean>,
    private val progress: MutableState<com.fenrivia.app.data.torrent.TorrentEngine.Progress?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexes straight into items, so an index outside the list throws; the lazy list's item
        // count must come from this same list.
        val record = items[index]
        val playLast = remember(extractorsFactory, player, record) {
            OpenLocalFileAction(record, player, error, playFile, needPlayRetry, isPlayingOk, extractorsFactory, statusHint)
        }
        // this.scope is the CoroutineScope field, not the LazyItemScope parameter with the same
        // name. The MutableState holders are not remember keys, so a cached action keeps the
        // holders it was built with until record, scope, player or context changes.
        val play = remember(record, this.scope, player, context) {
            ContinueDownloadAction(
                record,
                this.scope,
                player,
                error,
                wantProgressivePlay,
                playFile,
                selected,
                needPlayRetry,
                isPlayingOk,
                statusHint,
                context,
                downloading,
                progress,
            )
        }
        // Keyed only on the record, so the delete callback is rebuilt only when this row shows a
        // different record.
        val delete = remember(record) { RemoveDownloadAction(record) }
        DownloadRecordRow(
            record = record,
            onPlayLast = playLast,
            onPlay = play,
            onDelete = delete,
        )
    }
}
