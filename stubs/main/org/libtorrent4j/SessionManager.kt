// Stand-in for libtorrent4j's SessionManager, TorrentHandle and TorrentStatus (org.libtorrent4j):
// no native library of it that loads on Linux is served here; own code written from what the app
// calls. Its "network" is a swarm folder of .torrent files beside their content, whose pieces come
// at about 1 MiB/s, each checked against its SHA-1, deadlines first, then priority, then index.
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

/**
 * Unlike libtorrent4j's SessionManager, which is built without a folder, this one takes the swarm
 * folder that serves as its only source of seeds.
 */
class SessionManager(private val swarmDir: File) {
    private val listeners = CopyOnWriteArrayList<AlertListener>()
    private val torrents = ConcurrentHashMap<Sha1Hash, TorrentHandle>()
    private val alertThread = Executors.newSingleThreadExecutor { r -> Thread(r, "libtorrent-alerts").apply { isDaemon = true } }
    @Volatile private var running = false

    /**
     * This only marks the session as started; unlike libtorrent4j's start(), it opens no network
     * and binds nothing.
     */
    fun start() { running = true }

    fun addListener(listener: AlertListener) { listeners += listener }
    fun removeListener(listener: AlertListener) { listeners -= listener }

    internal fun post(alert: Alert<*>) {
        alertThread.execute {
            // In libtorrent4j, a listener whose types() is null hears every alert; here types()
            // cannot be null, and a listener hears only the types it lists.
            for (l in listeners) if (alert.type().swig() in l.types()) l.alert(alert)
        }
    }

    fun download(ti: TorrentInfo, saveDir: File, priorities: Array<Priority>) {
        check(running) { "session not started" }
        val hash = ti.infoHash()
        val handle = torrents.getOrPut(hash) { TorrentHandle(this, ti, saveDir, seedFor(hash.toHex())?.let { swarmDir }) }
        handle.prioritizeFiles(priorities)
        post(AddTorrentAlert(handle, ErrorCode(0, "")))
        handle.startWorker()
    }

    fun find(hash: Sha1Hash): TorrentHandle? = torrents[hash]

    fun remove(handle: TorrentHandle) {
        handle.close()
        torrents.remove(handle.infoHash(), handle)
    }

    fun postTorrentUpdates() {
        // Each call reports every torrent, whereas libtorrent's state update lists only those that
        // changed since the last call.
        post(StateUpdateAlert(torrents.values.map { it.status() }))
    }

    fun fetchMagnet(uri: String, timeoutSeconds: Int): ByteArray? {
        val hex = Regex("xt=urn:btih:([0-9A-Fa-f]{40})").find(uri)?.groupValues?.get(1)?.lowercase()
        // Metadata is found only among the swarm folder's .torrent files; any other magnet waits
        // the whole timeout, then gives null.
        hex?.let { seedFor(it) }?.let { return it.readBytes() }
        Thread.sleep(timeoutSeconds * 1000L)
        return null
    }

    private fun seedFor(hex: String): File? = swarmDir.listFiles { f -> f.name.endsWith(".torrent") }.orEmpty()
        .firstOrNull { f -> runCatching { TorrentInfo(f.readBytes()).infoHash().toHex() == hex }.getOrDefault(false) }
}

class TorrentStatus internal constructor(
    private val hash: Sha1Hash,
    private val state: State,
    private val downloadRate: Int,
    private val numPeers: Int,
) {
    /**
     * Only these two states are ever reported, never libtorrent4j's checking or seeding states.
     */
    enum class State { DOWNLOADING, FINISHED }

    fun infoHash(): Sha1Hash = hash
    fun state(): State = state
    fun downloadRate(): Int = downloadRate
    fun numPeers(): Int = numPeers
}

class TorrentHandle internal constructor(
    private val session: SessionManager,
    private val ti: TorrentInfo,
    private val saveDir: File,
    private val seedDir: File?,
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
    @Volatile private var finishedPosted = false

    fun infoHash(): Sha1Hash = ti.infoHash()

    internal fun prioritizeFiles(priorities: Array<Priority>) = synchronized(lock) {
        priorities.forEachIndexed { i, p -> filePrio[i] = p.value }
        for (p in piecePrio.indices) piecePrio[p] = filesOf(p).maxOfOrNull { filePrio[it] } ?: 0
        lock.notifyAll()
    }

    fun piecePriority(index: Int, priority: Priority) = synchronized(lock) {
        piecePrio[index] = priority.value
        lock.notifyAll()
    }

    /**
     * The deadline only orders pieces, smallest first; unlike libtorrent, it is not counted from
     * now, never expires and never changes timing.
     */
    fun setPieceDeadline(index: Int, deadlineMs: Int) = synchronized(lock) {
        deadlines[index] = deadlineMs
        lock.notifyAll()
    }

    fun havePiece(index: Int): Boolean = synchronized(lock) { have[index] }

    fun resume() = synchronized(lock) {
        paused = false
        lock.notifyAll()
    }

    fun fileProgress(): LongArray = synchronized(lock) {
        LongArray(files.numFiles()) { f -> piecesOf(f).filter { have[it] }.sumOf { overlap(it, f) } }
    }

    fun status(): TorrentStatus = synchronized(lock) {
        received.removeAll { System.currentTimeMillis() - it.first > 1000 }
        val state = if (nextPiece() == null) TorrentStatus.State.FINISHED else TorrentStatus.State.DOWNLOADING
        // The peer count is fixed at 1 while a seed folder is known and the handle is open, and 0
        // otherwise.
        TorrentStatus(ti.infoHash(), state, received.sumOf { it.second }, if (seedDir != null && !closed) 1 else 0)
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
        for (p in have.indices) {
            if (closed) return
            val data = pieceIo(p, saveDir)
            if (data != null && sha1(data).contentEquals(ti.hashForPiece(p))) synchronized(lock) { have[p] = true }
        }
        while (!closed) {
            val next = synchronized(lock) {
                nextPiece().takeIf { !paused && seedDir != null } ?: run {
                    postCompletions()
                    lock.wait(200)
                    null
                }
            } ?: continue
            val size = ti.pieceSize(next)
            Thread.sleep(maxOf(1L, size / 1024L))
            val data = pieceIo(next, seedDir!!)
            synchronized(lock) {
                if (closed) return
                if (data == null || !sha1(data).contentEquals(ti.hashForPiece(next))) {
                    // A piece that fails its hash pauses the torrent until resume(), where
                    // libtorrent would request the piece again.
                    paused = true
                    session.post(TorrentErrorAlert(this, ErrorCode(1, "piece $next failed the hash check")))
                } else {
                    pieceIo(next, saveDir, data)
                    have[next] = true
                    received.addLast(System.currentTimeMillis() to size)
                    postCompletions()
                }
            }
        }
    }

    private fun nextPiece(): Int? = piecePrio.indices.filter { !have[it] && piecePrio[it] > 0 }
        .minWithOrNull(compareBy<Int>({ deadlines[it] ?: Int.MAX_VALUE }, { -piecePrio[it] }, { it }))

    private fun postCompletions() {
        for (f in 0 until files.numFiles()) {
            if (filePrio[f] > 0 && piecesOf(f).all { have[it] } && completedFiles.add(f)) session.post(FileCompletedAlert(this, f))
        }
        val done = nextPiece() == null
        if (done && !finishedPosted) session.post(TorrentFinishedAlert(this))
        finishedPosted = done
    }

    private fun pieceIo(p: Int, dir: File, data: ByteArray? = null): ByteArray? {
        val out = data ?: ByteArray(ti.pieceSize(p))
        val start = p.toLong() * ti.pieceLength()
        for (f in filesOf(p)) {
            val file = File(dir, files.filePath(f))
            val from = maxOf(start, files.fileOffset(f))
            val to = minOf(start + out.size, files.fileOffset(f) + files.fileSize(f))
            if (to <= from || data != null && filePrio[f] == 0) continue
            if (data == null && file.length() < to - files.fileOffset(f)) return null
            file.parentFile?.mkdirs()
            RandomAccessFile(file, if (data == null) "r" else "rw").use { raf ->
                raf.seek(from - files.fileOffset(f))
                if (data == null) raf.readFully(out, (from - start).toInt(), (to - from).toInt())
                else raf.write(out, (from - start).toInt(), (to - from).toInt())
            }
        }
        return out
    }

    private fun filesOf(p: Int): List<Int> {
        val start = p.toLong() * ti.pieceLength()
        return (0 until files.numFiles()).filter { files.fileOffset(it) < start + ti.pieceSize(p) && files.fileOffset(it) + files.fileSize(it) > start }
    }

    private fun piecesOf(f: Int): IntRange {
        if (files.fileSize(f) == 0L) return IntRange.EMPTY
        return (files.fileOffset(f) / ti.pieceLength()).toInt()..((files.fileOffset(f) + files.fileSize(f) - 1) / ti.pieceLength()).toInt()
    }

    private fun overlap(p: Int, f: Int): Long {
        val start = p.toLong() * ti.pieceLength()
        return maxOf(0L, minOf(start + ti.pieceSize(p), files.fileOffset(f) + files.fileSize(f)) - maxOf(start, files.fileOffset(f)))
    }

    private fun sha1(b: ByteArray) = MessageDigest.getInstance("SHA-1").digest(b)
}
