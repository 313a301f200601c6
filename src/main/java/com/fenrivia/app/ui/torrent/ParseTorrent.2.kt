package com.fenrivia.app.ui.torrent

import com.fenrivia.app.data.torrent.TorrentBencode

/**
 * Any parse failure propagates as an exception; loadTorrent catches it and clears state.
 */
internal suspend fun parseTorrent(bytes: ByteArray): TorrentBencode.ParsedTorrent {
    return TorrentBencode.parse(bytes)
}
