/*
 * Holds one file of a torrent: index, path, size and video flag.
 */
package com.fenrivia.app.data.torrent

data class TorrentFileItem(
    val index: Int,
    val path: String,
    val size: Long,
    val isVideo: Boolean
)
