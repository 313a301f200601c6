package com.fenrivia.app.ui.downloads

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.fenrivia.app.data.torrent.TorrentDownloadRecord
import java.io.File

/**
 * Delete handler for a download record; it always passes confirm = true: the delete button is the
 * user's confirmation.
 */
internal class DeleteRecordAction(
    private val rec: TorrentDownloadRecord,
    private val player: ExoPlayer,
    private val playFileState: MutableState<File?>
) : () -> Unit {
    override fun invoke() {
        deleteRecord(player, playFileState, rec, confirm = true)
    }
}
