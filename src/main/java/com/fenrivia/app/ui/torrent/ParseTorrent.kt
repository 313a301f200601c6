/*
 * Parses raw torrent bytes by handing them to TorrentBencode.parse and returns its result.
 */
package com.fenrivia.app.ui.torrent

import com.fenrivia.app.data.torrent.TorrentBencode

internal suspend fun parseTorrent(bytes: ByteArray): TorrentBencode.ParsedTorrent =
    TorrentBencode.parse(bytes)
