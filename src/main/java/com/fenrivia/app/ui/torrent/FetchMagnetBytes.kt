/*
 * Fetches the metadata bytes for a magnet string by delegating to TorrentEngine, passing 25
 * through as its third argument.
 */
package com.fenrivia.app.ui.torrent

import android.content.Context
import com.fenrivia.app.data.torrent.TorrentEngine

internal suspend fun fetchMagnetBytes(context: Context, raw: String): ByteArray =
    TorrentEngine.fetchMagnetMetadata(context, raw, 25)
