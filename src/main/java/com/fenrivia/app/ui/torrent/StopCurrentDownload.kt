/*
 * Stops the engine's current download, passing false to stopCurrent.
 */
package com.fenrivia.app.ui.torrent

import com.fenrivia.app.data.torrent.TorrentEngine

internal suspend fun stopCurrentDownload() {
    TorrentEngine.stopCurrent(false)
}
