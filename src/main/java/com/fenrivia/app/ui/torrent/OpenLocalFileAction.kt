/*
 * Wraps a local-file open as a no-argument function object, so it can be passed wherever a () ->
 * Unit callback is expected. It holds the record, the player, the extractor factory and the shared
 * UI states. Each invocation forwards them to openLocalFile, with rec.filePath as the path.
 */
package com.fenrivia.app.ui.torrent

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.DefaultExtractorsFactory
import com.fenrivia.app.data.torrent.TorrentDownloadRecord
import java.io.File

class OpenLocalFileAction(
    private val rec: TorrentDownloadRecord,
    private val player: ExoPlayer,
    private val error: MutableState<String?>,
    private val playFile: MutableState<File?>,
    private val needPlayRetry: MutableState<Boolean>,
    private val isPlayingOk: MutableState<Boolean>,
    private val extractorsFactory: DefaultExtractorsFactory,
    private val statusHint: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        openLocalFile(
            player, error, playFile, needPlayRetry, isPlayingOk,
            extractorsFactory, statusHint, rec.filePath
        )
    }
}
