// Stand-in for libtorrent4j (org.libtorrent4j): no native library of it that loads on Linux is
// served here, so this is own code written from what the app calls. TorrentInfo reads a bencoded
// .torrent (or the info dict alone); its info-hash is the SHA-1 of the bencoded info dict.
package org.libtorrent4j

import java.security.MessageDigest

class TorrentInfo(bytes: ByteArray) {
    private val bencoded: ByteArray = bytes.copyOf()
    private val infoBytes: ByteArray
    private val info: Map<String, Any>
    private val files: FileStorage
    private val pieceLength: Int
    private val pieceHashes: ByteArray

    init {
        val reader = Bencode(bytes)
        val root = reader.dict(reader.value())
        val infoValue = root["info"]
        if (infoValue != null) {
            info = reader.dict(infoValue)
            infoBytes = bytes.copyOfRange(reader.infoStart, reader.infoEnd)
        } else {
            info = root
            infoBytes = bytes.copyOf()
        }
        val name = reader.text(info["name"] ?: throw IllegalArgumentException("torrent has no name"))
        pieceLength = (info["piece length"] as? Long ?: throw IllegalArgumentException("torrent has no piece length")).toInt()
        pieceHashes = info["pieces"] as? ByteArray ?: throw IllegalArgumentException("torrent has no pieces")
        val list = info["files"] as? List<*>
        files = if (list == null) {
            FileStorage(name, listOf(name), listOf(info["length"] as? Long ?: throw IllegalArgumentException("torrent has no length")))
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
    fun infoHash(): Sha1Hash = Sha1Hash(MessageDigest.getInstance("SHA-1").digest(infoBytes))
    fun files(): FileStorage = files
    fun totalSize(): Long = files.totalSize()
    fun pieceLength(): Int = pieceLength
    fun numPieces(): Int = ((files.totalSize() + pieceLength - 1) / pieceLength).toInt()
    fun pieceSize(index: Int): Int = minOf(pieceLength.toLong(), files.totalSize() - index.toLong() * pieceLength).toInt()
    fun hashForPiece(index: Int): ByteArray = pieceHashes.copyOfRange(index * 20, index * 20 + 20)

    /** The bencoded .torrent: as given when it held the whole file, else the info dict wrapped. */
    fun bencode(): ByteArray =
        if (bencoded.contentEquals(infoBytes)) "d4:info".toByteArray() + infoBytes + "e".toByteArray() else bencoded.copyOf()
}

/** The files of a torrent laid end to end; paths start with the torrent's name. */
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

/** A bencode reader that remembers where the top-level info dict's bytes lie. */
internal class Bencode(private val b: ByteArray) {
    private var pos = 0
    var infoStart = -1
    var infoEnd = -1

    fun value(depth: Int = 0): Any {
        if (pos >= b.size) throw IllegalArgumentException("bencode ends early at $pos")
        return when (val c = b[pos].toInt().toChar()) {
            'i' -> {
                val end = indexOf('e')
                b.decodeToString(pos + 1, end).toLongOrNull().also { pos = end + 1 }
                    ?: throw IllegalArgumentException("bad integer at $pos")
            }
            'l' -> {
                pos++
                val list = ArrayList<Any>()
                while (peek() != 'e') list += value(depth + 1)
                pos++
                list
            }
            'd' -> {
                pos++
                val map = LinkedHashMap<String, Any>()
                while (peek() != 'e') {
                    val key = text(value(depth + 1))
                    if (depth == 0 && key == "info") infoStart = pos
                    map[key] = value(depth + 1)
                    if (depth == 0 && key == "info") infoEnd = pos
                }
                pos++
                map
            }
            in '0'..'9' -> {
                val colon = indexOf(':')
                val len = b.decodeToString(pos, colon).toIntOrNull() ?: throw IllegalArgumentException("bad length at $pos")
                if (colon + 1 + len > b.size) throw IllegalArgumentException("string runs past the end at $pos")
                pos = colon + 1 + len
                b.copyOfRange(colon + 1, pos)
            }
            else -> throw IllegalArgumentException("unexpected '$c' at $pos")
        }
    }

    private fun peek(): Char = if (pos < b.size) b[pos].toInt().toChar() else throw IllegalArgumentException("bencode ends early")
    private fun indexOf(c: Char): Int {
        var i = pos
        while (i < b.size && b[i].toInt().toChar() != c) i++
        if (i >= b.size) throw IllegalArgumentException("bencode ends early")
        return i
    }

    @Suppress("UNCHECKED_CAST")
    fun dict(v: Any): Map<String, Any> = v as? Map<String, Any> ?: throw IllegalArgumentException("expected a dictionary")
    fun text(v: Any): String = (v as? ByteArray ?: throw IllegalArgumentException("expected a string")).decodeToString()
}
