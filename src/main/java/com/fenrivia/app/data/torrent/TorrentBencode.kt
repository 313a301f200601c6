/*
 * Parses torrent metadata with libtorrent4j and lists its files with their size and whether the
 * extension marks them as video. Parse errors surface as IllegalArgumentException.
 */
package com.fenrivia.app.data.torrent

import org.libtorrent4j.TorrentInfo

object TorrentBencode {
    data class ParsedTorrent(val name: String, val files: List<TorrentFileItem>, val totalSize: Long)

    private val videoExts = setOf("mp4", "mkv", "avi", "mov", "wmv", "flv", "webm", "m4v", "ts", "rmvb", "rm", "3gp", "mpg", "mpeg")

    fun parse(bytes: ByteArray): ParsedTorrent {
        val ti = try {
            TorrentInfo(bytes)
        } catch (e: Exception) {
            throw IllegalArgumentException("种子文件格式错误：${e.message}", e)
        }
        val fs = ti.files()
        val files = List(fs.numFiles()) { i ->
            val path = fs.filePath(i).let { it.substringAfter('/', it) }
            TorrentFileItem(i, path, fs.fileSize(i), path.substringAfterLast('.', "").lowercase() in videoExts)
        }
        return ParsedTorrent(ti.name(), files, ti.totalSize())
    }
}
