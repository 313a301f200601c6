/*
 * Deletes one stored download record from TorrentDownloadStore by its id when invoked.
 */
package com.fenrivia.app.ui.torrent

import com.fenrivia.app.data.torrent.TorrentDownloadRecord
import com.fenrivia.app.data.torrent.TorrentDownloadStore

internal class RemoveDownloadAction(
    private val rec: TorrentDownloadRecord,
) : () -> Unit {
    override fun invoke() {
        TorrentDownloadStore.remove(rec.id)
    }
}
