package com.fenrivia.app.data.torrent

/** Reads a .torrent file's name and file list (bencode), without the engine. */
object TorrentBencode {
    data class ParsedTorrent(val name: String, val files: List<TorrentFileItem>, val totalSize: Long)

    private val videoExts = setOf("mp4", "mkv", "avi", "mov", "wmv", "flv", "webm", "m4v", "ts", "rmvb", "rm", "3gp", "mpg", "mpeg")

    /** Throws IllegalArgumentException naming what is wrong when the bytes are no .torrent. */
    fun parse(bytes: ByteArray): ParsedTorrent {
        val root = try {
            Reader(bytes).run { value().also { if (pos != bytes.size) fail("多余的数据") } }
        } catch (e: IndexOutOfBoundsException) {
            throw IllegalArgumentException("种子文件格式错误：数据不完整")
        }
        val info = (root as? Map<*, *>)?.get("info") as? Map<*, *> ?: throw IllegalArgumentException("种子文件格式错误：缺少 info")
        val name = (info["name"] as? ByteArray)?.decodeToString() ?: throw IllegalArgumentException("种子文件格式错误：缺少 name")
        val list = info["files"] as? List<*>
        val files = if (list == null) {
            listOf(item(0, name, info["length"]))
        } else {
            list.mapIndexed { i, f ->
                val path = ((f as? Map<*, *>)?.get("path") as? List<*>)?.joinToString("/") { (it as? ByteArray)?.decodeToString().orEmpty() }
                item(i, path ?: throw IllegalArgumentException("种子文件格式错误：文件 $i 缺少 path"), (f as Map<*, *>)["length"])
            }
        }
        return ParsedTorrent(name, files, files.sumOf { it.size })
    }

    private fun item(index: Int, path: String, length: Any?): TorrentFileItem {
        val size = length as? Long ?: throw IllegalArgumentException("种子文件格式错误：$path 缺少 length")
        return TorrentFileItem(index, path, size, path.substringAfterLast('.', "").lowercase() in videoExts)
    }

    private class Reader(val b: ByteArray) {
        var pos = 0

        fun fail(what: String): Nothing = throw IllegalArgumentException("种子文件格式错误：$what（位置 $pos）")

        fun value(): Any = when (b[pos].toInt().toChar()) {
            'i' -> number('e').also { pos++ }
            'l' -> { pos++; buildList { while (b[pos].toInt().toChar() != 'e') add(value()) }.also { pos++ } }
            'd' -> {
                pos++
                buildMap { while (b[pos].toInt().toChar() != 'e') put((value() as? ByteArray ?: fail("键不是字符串")).decodeToString(), value()) }
                    .also { pos++ }
            }
            in '0'..'9' -> {
                val len = number(':').toInt()
                if (len < 0 || pos + 1 + len > b.size) fail("字符串长度越界")
                b.copyOfRange(pos + 1, pos + 1 + len).also { pos += 1 + len }
            }
            else -> fail("意外的字符 '${b[pos].toInt().toChar()}'")
        }

        /** Reads digits from after an 'i' (or from here for a length) up to end, which is left at pos. */
        private fun number(end: Char): Long {
            val start = if (b[pos].toInt().toChar() == 'i') pos + 1 else pos
            var i = start
            while (b[i].toInt().toChar() != end) i++
            val n = b.decodeToString(start, i).toLongOrNull() ?: fail("数字无效")
            pos = i
            return n
        }
    }
}
