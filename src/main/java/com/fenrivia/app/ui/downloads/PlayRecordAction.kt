/*
 * Play handler for a download record. It passes the record's stored filePath to play unchanged,
 * without checking that the file still exists, together with the shared player, factory and
 * states.
 */
package com.fenrivia.app.ui.downloads

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.fenrivia.app.data.torrent.TorrentDownloadRecord
import java.io.File

internal class PlayRecordAction(
    private val rec: TorrentDownloadRecord,
    private val player: ExoPlayer,
    private val mediaSourceFactory: ProgressiveMediaSource.Factory,
    private val errorState: MutableState<String?>,
    private val playFileState: MutableState<File?>
) : () -> Unit {
    override fun invoke() {
        play(player, mediaSourceFactory, errorState, playFileState, rec.filePath)
    }
}
