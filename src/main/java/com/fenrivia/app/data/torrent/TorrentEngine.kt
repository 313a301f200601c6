package com.fenrivia.app.data.torrent

import android.content.Context
import com.fenrivia.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import org.libtorrent4j.Priority
import org.libtorrent4j.SessionManager
import org.libtorrent4j.Sha1Hash
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.alerts.StateUpdateAlert
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * One torrent download at a time, streamed: the selected file's head and tail pieces come first so
 * a player can open it while it grows. The session's network is the swarm folder the setting
 * torrent_swarm_dir names; a finished file moves into TorrentDownloadStore.downloadsDir.
 */
object TorrentEngine {
    data class Progress(
        val state: String = "IDLE",
        val progress: Float = 0f,
        val fileDoneBytes: Long = 0L,
        val fileTotalBytes: Long = 0L,
        val isFinished: Boolean = false,
        val error: String? = null,
        val downloadRate: Int = 0,
        val numPeers: Int = 0,
    )

    private const val HEAD_BYTES = 1L shl 20
    private const val TAIL_BYTES = 256L shl 10

    val started = AtomicBoolean(false)
    @Volatile var session: SessionManager? = null
    @Volatile var infoHash: Sha1Hash? = null
    @Volatile var currentJobId: String? = null
    @Volatile var currentInfo: TorrentInfo? = null
    @Volatile var selectedFileIndex: Int = 0
    @Volatile var stallSinceMs: Long = 0L
    @Volatile var headHavePieces = 0
    @Volatile var headNeedPieces = 0
    @Volatile var tailHavePieces = 0
    @Volatile var tailNeedPieces = 0
    val nativeExecutor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "torrent-engine").apply { isDaemon = true } }
    val progressRef = AtomicReference(Progress())

    private val status = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /** Hints while a magnet resolves; the last one names the file count after "全部文件：". */
    val magnetStatus: Flow<String> = status

    fun snapshot(): Progress = progressRef.get()

    @Synchronized
    private fun ensureStarted(context: Context): SessionManager {
        session?.let { if (started.get()) return it }
        val mgr = SessionManager(File(context.getString(R.string.torrent_swarm_dir)))
        mgr.addListener(EnsureStartedAlertListener())
        mgr.start()
        session = mgr
        started.set(true)
        nativeExecutor.execute(EnsureStartedRunnable())
        return mgr
    }

    fun onStateUpdate(alert: StateUpdateAlert) {
        val h = infoHash ?: return
        val st = alert.status().firstOrNull { it.infoHash() == h } ?: return
        val th = session?.find(h) ?: return
        val done = th.fileProgress().getOrElse(selectedFileIndex) { 0L }
        progressRef.updateAndGet { p ->
            if (p.isFinished || p.state == "STOPPED") p else p.copy(
                state = st.state().name,
                progress = if (p.fileTotalBytes > 0) done.toFloat() / p.fileTotalBytes else 0f,
                fileDoneBytes = done,
                downloadRate = st.downloadRate(),
                numPeers = st.numPeers(),
                error = st.errorCode()?.takeIf { it.isError() }?.message ?: p.error,
            )
        }
        publishToStore()
    }

    private fun streamPieces(ti: TorrentInfo, fileIndex: Int): Pair<List<Int>, List<Int>> {
        val fs = ti.files()
        if (fs.fileSize(fileIndex) <= 0L) return emptyList<Int>() to emptyList()
        val first = (fs.fileOffset(fileIndex) / ti.pieceLength()).toInt()
        val last = ((fs.fileOffset(fileIndex) + fs.fileSize(fileIndex) - 1) / ti.pieceLength()).toInt()
        val head = (first..last).take(maxOf(1, (HEAD_BYTES / ti.pieceLength()).toInt()))
        val tail = (first..last).toList().takeLast(maxOf(1, (TAIL_BYTES / ti.pieceLength()).toInt())) - head.toSet()
        return head to tail
    }

    fun refreshHeadTailHave(th: TorrentHandle, ti: TorrentInfo, fileIndex: Int) {
        val (head, tail) = streamPieces(ti, fileIndex)
        headNeedPieces = head.size
        tailNeedPieces = tail.size
        headHavePieces = head.count { th.havePiece(it) }
        tailHavePieces = tail.count { th.havePiece(it) }
    }

    /** Only the selected file is wanted; its missing head and tail pieces go first, with deadlines when asked. */
    fun applyStreamingPriorities(th: TorrentHandle, ti: TorrentInfo, fileIndex: Int, withDeadlines: Boolean) {
        for (i in 0 until ti.files().numFiles()) th.filePriority(i, if (i == fileIndex) Priority.DEFAULT else Priority.IGNORE)
        val (head, tail) = streamPieces(ti, fileIndex)
        head.forEachIndexed { k, p ->
            if (th.havePiece(p)) return@forEachIndexed
            th.piecePriority(p, Priority.TOP_PRIORITY)
            if (withDeadlines) th.setPieceDeadline(p, k * 100)
        }
        tail.forEachIndexed { k, p ->
            if (th.havePiece(p)) return@forEachIndexed
            th.piecePriority(p, Priority.TOP_PRIORITY)
            if (withDeadlines) th.setPieceDeadline(p, 300 + k * 100)
        }
        refreshHeadTailHave(th, ti, fileIndex)
    }

    /** Resumes the torrent and re-applies streaming priorities; aggressive also sets deadlines. */
    fun stabilizeAndBoost(mgr: SessionManager, h: Sha1Hash, aggressive: Boolean) {
        val th = mgr.find(h) ?: return
        val ti = currentInfo ?: return
        th.resume()
        applyStreamingPriorities(th, ti, selectedFileIndex, aggressive)
        if (aggressive) stallSinceMs = 0L
    }

    /** Asked when playback needs data now: boosts the current download off the caller's thread. */
    fun requestPlayBoost() {
        val mgr = session ?: return
        val h = infoHash ?: return
        nativeExecutor.execute { runCatching { stabilizeAndBoost(mgr, h, true) } }
    }

    suspend fun startDownload(context: Context, bytes: ByteArray, fileIndex: Int): File =
        withContext(Dispatchers.IO) { startJob(context, bytes, fileIndex, "") }

    suspend fun startMagnetDownload(context: Context, bytes: ByteArray, fileIndex: Int, magnet: String): File =
        withContext(Dispatchers.IO) { startJob(context, bytes, fileIndex, magnet) }

    suspend fun resumeDownload(context: Context, rec: TorrentDownloadRecord): File = withContext(Dispatchers.IO) {
        val meta = File(rec.torrentPath)
        if (!meta.isFile) throw IllegalStateException("找不到「${rec.fileName}」的种子信息，无法继续下载")
        startJob(context, meta.readBytes(), rec.fileIndex, rec.magnet)
    }

    /** The magnet's .torrent bytes from the swarm, or a failure once timeoutSec passes without metadata. */
    suspend fun fetchMagnetMetadata(context: Context, magnet: String, timeoutSec: Int): ByteArray = withContext(Dispatchers.IO) {
        val link = magnet.trim()
        if (!link.startsWith("magnet:?") || !link.contains("xt=urn:btih:")) throw IllegalArgumentException("不是有效的磁力链接")
        val mgr = ensureStarted(context)
        status.tryEmit("正在获取磁力元数据（最长 $timeoutSec 秒）…")
        val bytes = mgr.fetchMagnet(link, timeoutSec, File(context.cacheDir, "magnet"))
        if (bytes == null) {
            status.tryEmit("磁力解析超时")
            throw IllegalStateException("磁力解析超时：$timeoutSec 秒内未获取到元数据")
        }
        val ti = TorrentInfo(bytes)
        status.tryEmit("已获取「${ti.name()}」 · 全部文件：${ti.files().numFiles()} 个")
        bytes
    }

    private fun startJob(context: Context, bytes: ByteArray, fileIndex: Int, magnet: String): File {
        val mgr = ensureStarted(context)
        val ti = TorrentInfo(bytes)
        val fs = ti.files()
        require(fileIndex in 0 until fs.numFiles()) { "种子中没有第 ${fileIndex + 1} 个文件" }
        stopCurrent(false)
        val hex = ti.infoHash().toHex()
        val meta = File(context.filesDir, "torrents/$hex.torrent").apply { parentFile?.mkdirs(); writeBytes(ti.bencode()) }
        val saveDir = File(context.filesDir, "torrent_data/$hex")
        val target = File(saveDir, fs.filePath(fileIndex))
        val id = "${hex}_$fileIndex"
        TorrentDownloadStore.upsert(
            TorrentDownloadRecord(
                id, ti.name(), fs.fileName(fileIndex), target.path, fs.fileSize(fileIndex), fileIndex, meta.path,
                magnet, doneBytes = TorrentDownloadStore.get(id)?.takeIf { !it.isFinished }?.doneBytes ?: 0L, isActive = true,
            )
        )
        currentInfo = ti
        selectedFileIndex = fileIndex
        stallSinceMs = 0L
        progressRef.set(Progress(state = "DOWNLOADING", fileTotalBytes = fs.fileSize(fileIndex)))
        currentJobId = id

        val latch = CountDownLatch(1)
        val addErr = AtomicReference<String?>(null)
        val addDone = AtomicBoolean(false)
        val listener = AddTorrentOneShotListener(addErr, ti, addDone, latch)
        mgr.addListener(listener)
        try {
            mgr.download(ti, saveDir, Array(fs.numFiles()) { if (it == fileIndex) Priority.DEFAULT else Priority.IGNORE })
            if (!latch.await(15, TimeUnit.SECONDS)) addErr.compareAndSet(null, "添加种子超时")
        } finally {
            mgr.removeListener(listener)
        }
        addErr.get()?.let { msg ->
            stopCurrent(false)
            throw IllegalStateException("添加种子失败：$msg")
        }
        mgr.find(ti.infoHash())?.let { applyStreamingPriorities(it, ti, fileIndex, true) }
        return target
    }

    /** Stops the current download, keeping its record (inactive) for a later resume; deleteFiles drops its data too. */
    fun stopCurrent(deleteFiles: Boolean) {
        val id = currentJobId ?: return
        progressRef.updateAndGet { p -> if (p.isFinished) p else p.copy(state = "STOPPED", downloadRate = 0) }
        val mgr = session
        val th = infoHash?.let { mgr?.find(it) }
        if (mgr != null && th != null) {
            mgr.remove(th)
            val done = th.fileProgress().getOrElse(selectedFileIndex) { 0L }
            progressRef.updateAndGet { p -> if (p.isFinished) p else p.copy(fileDoneBytes = done) }
        }
        publishToStore()
        val rec = TorrentDownloadStore.get(id)
        if (deleteFiles && rec != null && !rec.isFinished) File(rec.filePath).delete()
        currentJobId = null
        infoHash = null
        currentInfo = null
    }

    /** Writes the current job's progress into its record. */
    fun publishToStore() {
        val rec = currentJobId?.let { TorrentDownloadStore.get(it) } ?: return
        val p = progressRef.get()
        val finished = rec.isFinished || p.isFinished
        TorrentDownloadStore.upsert(
            rec.copy(
                doneBytes = if (finished) rec.totalBytes else p.fileDoneBytes,
                isFinished = finished,
                isActive = !finished && p.state != "STOPPED" && p.error == null,
                updatedAt = System.currentTimeMillis(),
            )
        )
    }

    /** Moves the finished file into the downloads folder and marks its record finished. */
    fun onDownloadFinishedPromote() {
        val rec = currentJobId?.let { TorrentDownloadStore.get(it) } ?: return
        if (rec.isFinished) return
        val mgr = session
        infoHash?.let { h -> mgr?.find(h)?.let { mgr.remove(it) } }
        val src = File(rec.filePath)
        val dst = File(TorrentDownloadStore.downloadsDir, src.name)
        if (src != dst && !src.renameTo(dst)) {
            src.copyTo(dst, overwrite = true)
            src.delete()
        }
        TorrentDownloadStore.upsert(
            rec.copy(filePath = dst.path, doneBytes = rec.totalBytes, isFinished = true, isActive = false, updatedAt = System.currentTimeMillis())
        )
    }
}
