/*
 * Reads a torrent from a content Uri on the IO dispatcher, then parses it on the Default
 * dispatcher. The results are published into the caller's state holders. Failures reset the file
 * list, name and bytes.
 */
package com.fenrivia.app.ui.torrent

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.fenrivia.app.data.torrent.TorrentFileItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadTorrent(
    context: Context,
    uri: Uri,
    error: MutableState<String?>,
    files: MutableState<List<TorrentFileItem>>,
    name: MutableState<String>,
    torrentBytes: MutableState<ByteArray?>,
    totalSize: MutableState<Long>,
    statusHint: MutableState<String>,
    loading: MutableState<Boolean>
) {
    try {
        val bytes = withContext(Dispatchers.IO) {
            readTorrentBytes(context, uri)
        }
        // On unreadable or empty input, only error, files, name and bytes are reset. totalSize and
        // statusHint keep their previous values.
        if (bytes == null || bytes.isEmpty()) {
            setError(error, "无法读取种子文件")
            setFiles(files, emptyList())
            setName(name, "")
            setTorrentBytes(torrentBytes, null)
            return
        }

        val parsed = withContext(Dispatchers.Default) {
            parseTorrent(bytes)
        }

        // State is written only after parsing succeeds. A parse exception therefore never leaves
        // new bytes paired with the old file list.
        setTorrentBytes(torrentBytes, bytes)
        setName(name, parsed.name)
        setFiles(files, parsed.files)
        setTotalSize(totalSize, parsed.totalSize)
        setStatusHint(statusHint, "请点选下方视频文件，开始边下边播")
        setError(error, null)
    } catch (t: Throwable) {
        setError(error, t.message ?: "解析种子失败")
        setFiles(files, emptyList())
        setName(name, "")
        setTorrentBytes(torrentBytes, null)
    } finally {
        // The finally block also runs after the early return, so the loading flag is cleared on
        // every path.
        setLoading(loading, false)
    }
}
