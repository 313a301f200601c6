/*
 * Reads the whole stream into memory. Returns null when the resolver gives no stream.
 */
package com.fenrivia.app.ui.torrent

import android.content.Context
import android.net.Uri

internal suspend fun readTorrentBytes(context: Context, uri: Uri): ByteArray? {
    return context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
}
