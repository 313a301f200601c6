/*
 * Drives a single libtorrent4j session, started on first use, for the app's torrent jobs. startJob
 * stops any running job, saves the .torrent file, records the job in TorrentDownloadStore and adds
 * the torrent with only the chosen file wanted. It then waits up to 15 seconds for the add
 * listener and gives head and tail pieces top priority. progressRef holds live progress:
 * onStateUpdate refreshes it from status alerts, and publishToStore copies it into the stored
 * record. stopCurrent and onDownloadFinishedPromote end a job.
 */
package com.fenrivia.app.data.torrent

import android.content.Context
import com.fenrivia.app.R
import kotlinx.coroutines.Dispatchers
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
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** One torrent download at a time, its file's head and tail pieces first so a player can open it while it grows. */
object TorrentEngine {
    /**
     * state is "IDLE", "DOWNLOADING", "STOPPED" or a libtorrent state name; progress is the file's
     * done fraction from 0 to 1.
     */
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

    /**
     * Head is the file's first 1 MiB and tail its last 256 KiB; streamPieces turns both into piece
     * counts.
     */
    private const val HEAD_BYTES = 1L shl 20
    private const val TAIL_BYTES = 256L shl 10

    val started = AtomicBoolean(false)
    @Volatile var session: SessionManager? = null
    @Volatile var infoHash: Sha1Hash? = null
    @Volatile var currentJobId: String? = null
    @Volatile var currentInfo: TorrentInfo? = null
    @Volatile var selectedFileIndex = 0
    @Volatile var stallSinceMs = 0L
    @Volatile var headHavePieces = 0
    @Volatile var headNeedPieces = 0
    @Volatile var tailHavePieces = 0
    @Volatile var tailNeedPieces = 0
    val nativeExecutor = Executors.newCachedThreadPool { r -> Thread(r, "torrent-engine").apply { isDaemon = true } }
    val progressRef = AtomicReference(Progress())

    /** Hints while a magnet resolves; the last one names the file count after "全部文件：". */
    val magnetStatus = MutableSharedFlow<String>(extraBufferCapacity = 16)

    fun snapshot(): Progress = progressRef.get()

    @Synchronized
    private fun ensureStarted(context: Context): SessionManager {
        // Reuses the running session; a new one is created only when none exists or started is
        // false.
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
        // Bytes done of the selected file; an index outside the list reads as 0.
        val done = th.fileProgress().getOrElse(selectedFileIndex) { 0L }
        // A finished or stopped job keeps its progress, so late alerts cannot revive it. Otherwise
        // progress is done over file size, e.g. 50 MiB of 200 MiB gives 0.25.
        progressRef.updateAndGet { p ->
            if (p.isFinished || p.state == "STOPPED") p else p.copy(
                state = st.state().name,
                progress = if (p.fileTotalBytes > 0) done.toFloat() / p.fileTotalBytes else 0f,
                fileDoneBytes = done,
                downloadRate = st.downloadRate(),
                numPeers = st.numPeers(),
            )
        }
        publishToStore()
    }

    private fun streamPieces(ti: TorrentInfo, fileIndex: Int): Pair<List<Int>, List<Int>> {
        val fs = ti.files()
        val pieceLength = ti.pieceLength()
        val start = fs.fileOffset(fileIndex)
        // Pieces the file spans. With 256 KiB pieces, a 3,000,000-byte file at offset 1,000,000
        // covers pieces 3 to 15; an empty file covers none.
        val pieces = if (fs.fileSize(fileIndex) > 0) (start / pieceLength).toInt()..((start + fs.fileSize(fileIndex) - 1) / pieceLength).toInt() else IntRange.EMPTY
        // At least one head piece, even when a piece is larger than 1 MiB. 256 KiB pieces give 4
        // head pieces, so pieces 3 to 6 in the example.
        val head = pieces.take(maxOf(1, (HEAD_BYTES / pieceLength).toInt()))
        // Tail pieces that are already head pieces are dropped, so a small file may have no tail.
        // In the example the tail is piece 15.
        return head to pieces.toList().takeLast(maxOf(1, (TAIL_BYTES / pieceLength).toInt())) - head.toSet()
    }

    fun refreshHeadTailHave(th: TorrentHandle, ti: TorrentInfo, fileIndex: Int) {
        val (head, tail) = streamPieces(ti, fileIndex)
        headNeedPieces = head.size
        tailNeedPieces = tail.size
        headHavePieces = head.count { th.havePiece(it) }
        tailHavePieces = tail.count { th.havePiece(it) }
    }

    /** The selected file's missing head and tail pieces go first, with deadlines when asked. */
    fun applyStreamingPriorities(th: TorrentHandle, ti: TorrentInfo, fileIndex: Int, withDeadlines: Boolean) {
        val (head, tail) = streamPieces(ti, fileIndex)
        (head.mapIndexed { k, p -> p to k * 100 } + tail.mapIndexed { k, p -> p to 300 + k * 100 }).forEach { (p, deadline) ->
            if (th.havePiece(p)) return@forEach
            th.piecePriority(p, Priority.TOP_PRIORITY)
            if (withDeadlines) th.setPieceDeadline(p, deadline)
        }
        refreshHeadTailHave(th, ti, fileIndex)
    }
    fun stabilizeAndBoost(mgr: SessionManager, h: Sha1Hash, aggressive: Boolean) {
        val th = mgr.find(h) ?: return
        val ti = currentInfo ?: return
        th.resume()
        applyStreamingPriorities(th, ti, selectedFileIndex, aggressive)
        if (aggressive) stallSinceMs = 0L
    }

    fun requestPlayBoost() {
        val mgr = session ?: return
        val h = infoHash ?: return
        nativeExecutor.execute { runCatching { stabilizeAndBoost(mgr, h, true) } }
    }

    suspend fun startDownload(context: Context, bytes: ByteArray, fileIndex: Int) = startMagnetDownload(context, bytes, fileIndex, "")

    suspend fun startMagnetDownload(context: Context, bytes: ByteArray, fileIndex: Int, magnet: String): File =
        withContext(Dispatchers.IO) { startJob(context, bytes, fileIndex, magnet) }

    suspend fun resumeDownload(context: Context, rec: TorrentDownloadRecord): File =
        withContext(Dispatchers.IO) { startJob(context, File(rec.torrentPath).readBytes(), rec.fileIndex, rec.magnet) }

    suspend fun fetchMagnetMetadata(context: Context, magnet: String, timeoutSec: Int): ByteArray = withContext(Dispatchers.IO) {
        val link = magnet.trim()
        require(link.startsWith("magnet:?") && "xt=urn:btih:" in link) { "不是有效的磁力链接" }
        val mgr = ensureStarted(context)
        magnetStatus.tryEmit("正在获取磁力元数据（最长 $timeoutSec 秒）…")
        val bytes = mgr.fetchMagnet(link, timeoutSec) ?: run {
            magnetStatus.tryEmit("磁力解析超时")
            error("磁力解析超时：$timeoutSec 秒内未获取到元数据")
        }
        val ti = TorrentInfo(bytes)
        magnetStatus.tryEmit("已获取「${ti.name()}」 · 全部文件：${ti.files().numFiles()} 个")
        bytes
    }

    private fun startJob(context: Context, bytes: ByteArray, fileIndex: Int, magnet: String): File {
        val mgr = ensureStarted(context)
        val ti = TorrentInfo(bytes)
        val fs = ti.files()
        // The previous job is stopped, keeping its files, before the new job's state is written.
        stopCurrent(false)
        val hex = ti.infoHash().toHex()
        // Metadata and data are keyed by info-hash hex; the target path keeps the torrent's own
        // folder layout.
        val meta = File(context.filesDir, "torrents/$hex.torrent").apply { parentFile?.mkdirs(); writeBytes(bytes) }
        val saveDir = File(context.filesDir, "torrent_data/$hex")
        val target = File(saveDir, fs.filePath(fileIndex))
        // One id per torrent and file index, so two files of the same torrent are separate
        // records.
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
        val listener = AddTorrentOneShotListener(addErr, ti, AtomicBoolean(), latch)
        mgr.addListener(listener)
        try {
            // Only the chosen file is wanted; every other file is set to IGNORE.
            mgr.download(ti, saveDir, Array(fs.numFiles()) { if (it == fileIndex) Priority.DEFAULT else Priority.IGNORE })
            // On timeout the message is set only if the listener has not already stored an error.
            if (!latch.await(15, TimeUnit.SECONDS)) addErr.compareAndSet(null, "添加种子超时")
        } finally {
            mgr.removeListener(listener)
        }
        addErr.get()?.let { msg ->
            stopCurrent(false)
            error("添加种子失败：$msg")
        }
        mgr.find(ti.infoHash())?.let { applyStreamingPriorities(it, ti, fileIndex, true) }
        return target
    }

    fun stopCurrent(deleteFiles: Boolean) {
        val id = currentJobId ?: return
        val th = currentHandle()
        val done = th?.fileProgress()?.getOrElse(selectedFileIndex) { 0L }
        // A finished job keeps its progress; otherwise it becomes STOPPED with a zero rate.
        progressRef.updateAndGet { p -> if (p.isFinished) p else p.copy(state = "STOPPED", downloadRate = 0, fileDoneBytes = done ?: p.fileDoneBytes) }
        th?.let { session?.remove(it) }
        // Published while currentJobId still names the job, because publishToStore finds the
        // record through it.
        publishToStore()
        // Only an unfinished file is deleted; a finished one stays.
        if (deleteFiles) TorrentDownloadStore.get(id)?.takeIf { !it.isFinished }?.let { File(it.filePath).delete() }
        currentJobId = null
        infoHash = null
        currentInfo = null
    }

    private fun currentRecord() = currentJobId?.let { TorrentDownloadStore.get(it) }

    private fun currentHandle() = infoHash?.let { session?.find(it) }

    fun publishToStore() {
        val rec = currentRecord() ?: return
        val p = progressRef.get()
        // Finished if either the record or the live progress says so, and then doneBytes is the
        // full size.
        val finished = rec.isFinished || p.isFinished
        TorrentDownloadStore.upsert(
            rec.copy(
                doneBytes = if (finished) rec.totalBytes else p.fileDoneBytes, isFinished = finished,
                isActive = !finished && p.state != "STOPPED" && p.error == null, updatedAt = System.currentTimeMillis(),
            )
        )
    }

    fun onDownloadFinishedPromote() {
        // A record that is already finished returns at once, so the move happens only once per
        // job.
        val rec = currentRecord()?.takeIf { !it.isFinished } ?: return
        currentHandle()?.let { session?.remove(it) }
        // Moved into downloadsDir under its file name, and the record is updated to point there.
        val dst = File(TorrentDownloadStore.downloadsDir, File(rec.filePath).name)
        File(rec.filePath).renameTo(dst)
        TorrentDownloadStore.upsert(rec.copy(filePath = dst.path, doneBytes = rec.totalBytes, isFinished = true, isActive = false))
    }
}
