// Stand-in for libtorrent4j's TorrentInfo (see SessionManager.kt): reads a bencoded .torrent; its
// info-hash is the SHA-1 of the bencoded info dict.
package org.libtorrent4j

import java.security.MessageDigest

class TorrentInfo(bytes: ByteArray) {
    private val infoHash: Sha1Hash
    private val files: FileStorage
    private val pieceLength: Int
    private val pieceHashes: ByteArray

    init {
        val reader = Bencode(bytes)
        val info = reader.dict(reader.dict(reader.value())["info"] ?: reader.fail("no info"))
        infoHash = Sha1Hash(MessageDigest.getInstance("SHA-1").digest(bytes.copyOfRange(reader.infoStart, reader.infoEnd)))
        val name = reader.text(info["name"] ?: reader.fail("no name"))
        pieceLength = (info["piece length"] as? Long ?: reader.fail("no piece length")).toInt()
        // Only the v1 "pieces" string is read, so a torrent without it fails here, though
        // libtorrent4j can load v2-only torrents.
        pieceHashes = info["pieces"] as? ByteArray ?: reader.fail("no pieces")
        // The "attr" key is never read, so pad files count as ordinary files to fetch and write,
        // unlike libtorrent, which marks them as pad files.
        val list = info["files"] as? List<*>
        files = if (list == null) {
            FileStorage(name, listOf(name), listOf(info["length"] as? Long ?: reader.fail("no length")))
        } else {
            val entries = list.map { reader.dict(it!!) }
            FileStorage(
                name,
                entries.map { e -> (listOf(name) + (e["path"] as List<*>).map { reader.text(it!!) }).joinToString("/") },
                entries.map { it["length"] as Long },
            )
        }
        require(pieceHashes.size == numPieces() * 20) { "torrent pieces do not match its size" }
    }

    fun name(): String = files.name()
    fun infoHash(): Sha1Hash = infoHash
    fun files(): FileStorage = files
    fun totalSize(): Long = files.totalSize()
    fun pieceLength(): Int = pieceLength
    fun numPieces(): Int = ((files.totalSize() + pieceLength - 1) / pieceLength).toInt()
    fun pieceSize(index: Int): Int = minOf(pieceLength.toLong(), files.totalSize() - index.toLong() * pieceLength).toInt()
    fun hashForPiece(index: Int): ByteArray = pieceHashes.copyOfRange(index * 20, index * 20 + 20)
}

class FileStorage internal constructor(private val name: String, private val paths: List<String>, private val sizes: List<Long>) {
    private val offsets = sizes.runningFold(0L) { a, b -> a + b }

    fun name(): String = name
    fun numFiles(): Int = paths.size
    fun filePath(index: Int): String = paths[index]
    fun fileName(index: Int): String = paths[index].substringAfterLast('/')
    fun fileSize(index: Int): Long = sizes[index]
    fun fileOffset(index: Int): Long = offsets[index]
    fun totalSize(): Long = offsets.last()
}

internal class Bencode(private val b: ByteArray) {
    private var pos = 0
    var infoStart = -1
    var infoEnd = -1

    fun value(depth: Int = 0): Any = when (val c = peek()) {
        'i' -> {
            val end = indexOf('e')
            b.decodeToString(pos + 1, end).toLongOrNull().also { pos = end + 1 } ?: fail("bad integer")
        }
        'l' -> {
            pos++
            buildList { while (peek() != 'e') add(value(depth + 1)) }.also { pos++ }
        }
        'd' -> {
            pos++
            buildMap {
                while (peek() != 'e') {
                    val key = text(value(depth + 1))
                    if (depth == 0 && key == "info") infoStart = pos
                    put(key, value(depth + 1))
                    if (depth == 0 && key == "info") infoEnd = pos
                }
            }.also { pos++ }
        }
        in '0'..'9' -> {
            val colon = indexOf(':')
            val len = b.decodeToString(pos, colon).toIntOrNull() ?: fail("bad length")
            if (colon + 1 + len > b.size) fail("string runs past the end")
            pos = colon + 1 + len
            b.copyOfRange(colon + 1, pos)
        }
        else -> fail("unexpected '$c'")
    }

    fun fail(what: String): Nothing = throw IllegalArgumentException("torrent: $what at $pos")
    private fun peek(): Char = if (pos < b.size) b[pos].toInt().toChar() else fail("ends early")
    private fun indexOf(c: Char): Int = (pos until b.size).firstOrNull { b[it].toInt().toChar() == c } ?: fail("ends early")

    @Suppress("UNCHECKED_CAST")
    fun dict(v: Any): Map<String, Any> = v as? Map<String, Any> ?: fail("expected a dictionary")
    fun text(v: Any): String = (v as? ByteArray ?: fail("expected a string")).decodeToString()
}
