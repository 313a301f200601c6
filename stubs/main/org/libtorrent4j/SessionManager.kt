// Stand-in for libtorrent4j's SessionManager, TorrentHandle and TorrentStatus (org.libtorrent4j):
// no native library of it that loads on Linux is served here, so this is own code written from
// what the app calls. Its "network" is a local swarm folder given to the constructor: it holds
// .torrent files and, beside them, their content (a file or folder named as the torrent). A torrent
// whose info-hash matches one there has one peer, the seed: its metadata and pieces come from that
// content at about 1 MiB/s, each piece checked against its SHA-1 before it is written. Pieces of
// files at priority IGNORE are not fetched; pieces with a deadline come first (soonest first), then
// higher piece priority, then lower index. Alerts go to the listeners on one alert thread:
// ADD_TORRENT on add, STATE_UPDATE on postTorrentUpdates, FILE_COMPLETED, TORRENT_FINISHED when
// every wanted piece is had, TORRENT_ERROR when a piece fails its check. A magnet with no match in
// the swarm gets no metadata and fetchMagnet gives up after its timeout.
package org.libtorrent4j

import org.libtorrent4j.alerts.AddTorrentAlert
import org.libtorrent4j.alerts.Alert
import org.libtorrent4j.alerts.FileCompletedAlert
import org.libtorrent4j.alerts.StateUpdateAlert
import org.libtorrent4j.alerts.TorrentErrorAlert
import org.libtorrent4j.alerts.TorrentFinishedAlert
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class SessionManager(private val swarmDir: File) {
    private val listeners = CopyOnWriteArrayList<AlertListener>()
    private val torrents = ConcurrentHashMap<Sha1Hash, TorrentHandle>()
    private val alertThread = Executors.newSingleThreadExecutor { r -> Thread(r, "libtorrent-alerts").apply { isDaemon = true } }
    @Volatile private var running = false

    fun start() { running = true }
    fun stop() {
        running = false
        torrents.values.forEach { remove(it) }
    }
    fun isRunning(): Boolean = running

    fun addListener(listener: AlertListener) { listeners += listener }
    fun removeListener(listener: AlertListener) { listeners -= listener }

    internal fun post(alert: Alert<*>) {
        alertThread.execute {
            for (l in listeners) {
                val types = l.types()
                if (types == null || alert.type().swig() in types) l.alert(alert)
            }
        }
    }

    /** Adds the torrent (or takes the one already added) with these file priorities. */
    fun download(ti: TorrentInfo, saveDir: File, priorities: Array<Priority>? = null) {
        val handle = torrents.getOrPut(ti.infoHash()) { TorrentHandle(this, ti, saveDir, seedFor(ti.infoHash())) }
        if (priorities != null) handle.prioritizeFiles(priorities)
        post(AddTorrentAlert(handle, ErrorCode(0, "")))
        handle.startWorker()
    }

    fun find(hash: Sha1Hash): TorrentHandle? = torrents[hash]

    fun remove(handle: TorrentHandle) {
        handle.close()
        torrents.remove(handle.infoHash(), handle)
    }

    fun postTorrentUpdates() {
        post(StateUpdateAlert(torrents.values.map { it.status() }))
    }

    /**
     * Resolves a magnet link's metadata from the swarm: the bencoded .torrent, or null when no peer
     * answered within timeoutSeconds.
     */
    fun fetchMagnet(uri: String, timeoutSeconds: Int, tempDir: File): ByteArray? {
        val hex = Regex("xt=urn:btih:([0-9A-Za-z]+)").find(uri)?.groupValues?.get(1)
        val hash = hex?.let { parseBtih(it) }
        val seed = hash?.let { seedFor(it) }
        if (seed != null) return seed.first.bencode()
        Thread.sleep(timeoutSeconds * 1000L)
        return null
    }

    private fun parseBtih(s: String): Sha1Hash? {
        if (s.length == 40) return runCatching { Sha1Hash(ByteArray(20) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }) }.getOrNull()
        if (s.length != 32) return null
        run {
            val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
            var bits = 0L
            var n = 0
            val out = java.io.ByteArrayOutputStream()
            for (c in s.uppercase()) {
                val v = alphabet.indexOf(c)
                if (v < 0) return null
                bits = (bits shl 5) or v.toLong(); n += 5
                if (n >= 8) { n -= 8; out.write(((bits shr n) and 0xff).toInt()) }
            }
            return Sha1Hash(out.toByteArray())
        }
    }

    /** The swarm's torrent with this info-hash and the folder its content lies in. */
    private fun seedFor(hash: Sha1Hash): Pair<TorrentInfo, File>? =
        swarmDir.listFiles { f -> f.name.endsWith(".torrent") }.orEmpty().firstNotNullOfOrNull { f ->
            runCatching { TorrentInfo(f.readBytes()) }.getOrNull()?.takeIf { it.infoHash() == hash }?.let { it to swarmDir }
        }
}

class TorrentStatus internal constructor(
    private val hash: Sha1Hash,
    private val state: State,
    private val progress: Float,
    private val totalWantedDone: Long,
    private val totalWanted: Long,
    private val downloadRate: Int,
    private val numPeers: Int,
    private val finished: Boolean,
    private val error: ErrorCode?,
) {
    enum class State { CHECKING_FILES, DOWNLOADING, FINISHED, SEEDING }

    fun infoHash(): Sha1Hash = hash
    fun state(): State = state
    fun progress(): Float = progress
    fun totalWantedDone(): Long = totalWantedDone
    fun totalWanted(): Long = totalWanted
    fun downloadRate(): Int = downloadRate
    fun numPeers(): Int = numPeers
    fun isFinished(): Boolean = finished
    fun errorCode(): ErrorCode? = error
}

class TorrentHandle internal constructor(
    private val session: SessionManager,
    private val ti: TorrentInfo,
    private val saveDir: File,
    private val seed: Pair<TorrentInfo, File>?,
) {
    private val files = ti.files()
    private val have = BooleanArray(ti.numPieces())
    private val filePrio = IntArray(files.numFiles()) { Priority.DEFAULT.value }
    private val piecePrio = IntArray(ti.numPieces()) { Priority.DEFAULT.value }
    private val deadlines = HashMap<Int, Int>()
    private val completedFiles = HashSet<Int>()
    private val received = ArrayDeque<Pair<Long, Int>>()
    private val lock = Object()
    private var worker: Thread? = null
    @Volatile private var closed = false
    @Volatile private var paused = false
    @Volatile private var checking = true
    @Volatile private var finishedPosted = false
    @Volatile private var error: ErrorCode? = null

    fun infoHash(): Sha1Hash = ti.infoHash()
    fun isValid(): Boolean = !closed
    fun torrentFile(): TorrentInfo = ti

    fun prioritizeFiles(priorities: Array<Priority>) = synchronized(lock) {
        priorities.forEachIndexed { i, p -> if (i < filePrio.size) filePrio[i] = p.value }
        for (p in piecePrio.indices) piecePrio[p] = (filesOf(p).maxOfOrNull { filePrio[it] } ?: 0)
        lock.notifyAll()
    }

    fun filePriority(index: Int, priority: Priority) = synchronized(lock) {
        filePrio[index] = priority.value
        for (p in piecesOf(index)) piecePrio[p] = (filesOf(p).maxOfOrNull { filePrio[it] } ?: 0)
        lock.notifyAll()
    }

    fun filePriority(index: Int): Priority = priorityOf(filePrio[index])
    fun piecePriority(index: Int): Priority = priorityOf(piecePrio[index])

    fun piecePriority(index: Int, priority: Priority) = synchronized(lock) {
        piecePrio[index] = priority.value
        lock.notifyAll()
    }

    fun setPieceDeadline(index: Int, deadlineMs: Int) = synchronized(lock) {
        deadlines[index] = deadlineMs
        lock.notifyAll()
    }

    fun resetPieceDeadline(index: Int) = synchronized(lock) { deadlines.remove(index); Unit }

    fun havePiece(index: Int): Boolean = synchronized(lock) { have[index] }

    fun pause() { paused = true }
    fun resume() = synchronized(lock) {
        paused = false
        lock.notifyAll()
    }

    /** Bytes of each file held in verified pieces. */
    fun fileProgress(): LongArray = synchronized(lock) {
        LongArray(files.numFiles()) { f -> piecesOf(f).filter { have[it] }.sumOf { overlap(it, f) } }
    }

    fun status(): TorrentStatus = synchronized(lock) {
        val wanted = piecePrio.indices.filter { piecePrio[it] > 0 }
        val total = wanted.sumOf { ti.pieceSize(it).toLong() }
        val done = wanted.filter { have[it] }.sumOf { ti.pieceSize(it).toLong() }
        val now = System.currentTimeMillis()
        while (received.isNotEmpty() && now - received.first().first > 1000) received.removeFirst()
        val finished = done == total
        val state = when {
            checking -> TorrentStatus.State.CHECKING_FILES
            have.all { it } -> TorrentStatus.State.SEEDING
            finished -> TorrentStatus.State.FINISHED
            else -> TorrentStatus.State.DOWNLOADING
        }
        TorrentStatus(
            ti.infoHash(), state, if (total == 0L) 1f else done.toFloat() / total, done, total,
            received.sumOf { it.second }, if (seed != null && !closed) 1 else 0, finished, error,
        )
    }

    internal fun close() = synchronized(lock) {
        closed = true
        lock.notifyAll()
    }

    internal fun startWorker() = synchronized(lock) {
        if (worker != null) return
        worker = Thread({ runWorker() }, "libtorrent-${ti.infoHash().toHex().take(8)}").apply { isDaemon = true; start() }
    }

    private fun runWorker() {
        // Resume: pieces already on disk whose SHA-1 matches count as had.
        for (p in have.indices) {
            if (closed) return
            val data = readPiece(p) { f -> File(saveDir, files.filePath(f)) }
            if (data != null && sha1(data).contentEquals(ti.hashForPiece(p))) synchronized(lock) { have[p] = true }
        }
        checking = false
        while (!closed) {
            val next = synchronized(lock) {
                val p = nextPiece()
                if (p == null || paused || seed == null) {
                    postCompletions()
                    lock.wait(200)
                    return@synchronized null
                }
                p
            } ?: continue
            val size = ti.pieceSize(next)
            Thread.sleep(maxOf(1L, size * 1000L / RATE))
            val data = readPiece(next) { f -> File(seed!!.second, files.filePath(f)) }
            synchronized(lock) {
                if (closed) return
                if (data == null || !sha1(data).contentEquals(ti.hashForPiece(next))) {
                    paused = true
                    error = ErrorCode(1, "piece $next failed the hash check")
                    session.post(TorrentErrorAlert(this, error!!))
                } else {
                    writePiece(next, data)
                    have[next] = true
                    received.addLast(System.currentTimeMillis() to size)
                    postCompletions()
                }
            }
        }
    }

    /** Missing wanted piece to fetch next: deadlines first, then priority, then index. */
    private fun nextPiece(): Int? = piecePrio.indices.filter { !have[it] && piecePrio[it] > 0 }
        .minWithOrNull(compareBy<Int>({ deadlines[it] ?: Int.MAX_VALUE }, { -piecePrio[it] }, { it }))

    private fun postCompletions() {
        for (f in 0 until files.numFiles()) {
            if (filePrio[f] > 0 && f !in completedFiles && piecesOf(f).all { have[it] }) {
                completedFiles += f
                session.post(FileCompletedAlert(this, f))
            }
        }
        val done = piecePrio.indices.none { !have[it] && piecePrio[it] > 0 }
        if (done && !finishedPosted) session.post(TorrentFinishedAlert(this))
        finishedPosted = done
    }

    private fun readPiece(p: Int, fileAt: (Int) -> File): ByteArray? {
        val out = ByteArray(ti.pieceSize(p))
        val start = p.toLong() * ti.pieceLength()
        for (f in filesOf(p)) {
            val file = fileAt(f)
            val from = maxOf(start, files.fileOffset(f))
            val to = minOf(start + out.size, files.fileOffset(f) + files.fileSize(f))
            if (to <= from) continue
            if (!file.isFile || file.length() < to - files.fileOffset(f)) return null
            RandomAccessFile(file, "r").use { raf ->
                raf.seek(from - files.fileOffset(f))
                raf.readFully(out, (from - start).toInt(), (to - from).toInt())
            }
        }
        return out
    }

    private fun writePiece(p: Int, data: ByteArray) {
        val start = p.toLong() * ti.pieceLength()
        for (f in filesOf(p)) {
            if (filePrio[f] == 0) continue
            val from = maxOf(start, files.fileOffset(f))
            val to = minOf(start + data.size, files.fileOffset(f) + files.fileSize(f))
            if (to <= from) continue
            val file = File(saveDir, files.filePath(f)).apply { parentFile?.mkdirs() }
            RandomAccessFile(file, "rw").use { raf ->
                raf.seek(from - files.fileOffset(f))
                raf.write(data, (from - start).toInt(), (to - from).toInt())
            }
        }
    }

    private fun filesOf(p: Int): List<Int> {
        val start = p.toLong() * ti.pieceLength()
        val end = start + ti.pieceSize(p)
        return (0 until files.numFiles()).filter {
            files.fileOffset(it) < end && files.fileOffset(it) + files.fileSize(it) > start ||
                files.fileSize(it) == 0L && files.fileOffset(it) in start until end
        }
    }

    private fun piecesOf(f: Int): IntRange {
        if (files.fileSize(f) == 0L) return IntRange.EMPTY
        val first = (files.fileOffset(f) / ti.pieceLength()).toInt()
        val last = ((files.fileOffset(f) + files.fileSize(f) - 1) / ti.pieceLength()).toInt()
        return first..last
    }

    private fun overlap(p: Int, f: Int): Long {
        val start = p.toLong() * ti.pieceLength()
        return maxOf(0L, minOf(start + ti.pieceSize(p), files.fileOffset(f) + files.fileSize(f)) - maxOf(start, files.fileOffset(f)))
    }

    private fun priorityOf(v: Int) = Priority.entries.lastOrNull { it.value <= v } ?: Priority.IGNORE

    private fun sha1(b: ByteArray) = MessageDigest.getInstance("SHA-1").digest(b)

    private companion object { const val RATE = 1 shl 20 }
}
