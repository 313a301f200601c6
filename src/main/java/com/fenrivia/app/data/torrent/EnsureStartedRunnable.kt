/*
 * Acts as a periodic watchdog for the active download. It asks the session for state updates and
 * times how long peers stay connected without any data arriving. While head or tail pieces of the
 * selected file are missing, it reapplies streaming priorities. It calls stabilizeAndBoost when
 * there are no peers, a stall or an edge shortage. It reschedules itself on the native executor
 * every 1.5 s while started stays true.
 */
package com.fenrivia.app.data.torrent

import android.util.Log

class EnsureStartedRunnable : Runnable {
    override fun run() {
        if (!TorrentEngine.started.get()) return
        try {
            TorrentEngine.session?.postTorrentUpdates()
            val progress = TorrentEngine.progressRef.get()
            val h = TorrentEngine.infoHash
            val mgr = TorrentEngine.session
            // The checks run only for a current job with a known hash and session, and only when
            // progress is not finished, idle, stopped or errored.
            if (h != null && mgr != null && TorrentEngine.currentJobId != null &&
                !progress.isFinished && progress.state != "IDLE" && progress.state != "STOPPED" &&
                progress.error == null
            ) {
                // heur means nothing received yet: zero file bytes and zero rate.
                val heur = progress.fileDoneBytes <= 0L && progress.downloadRate <= 0
                if (progress.numPeers > 0 && heur) {
                    // The stall start is stamped only on the first tick with peers but no data.
                    // Any rate or done bytes reset it, and a tick with no peers leaves it as is.
                    if (TorrentEngine.stallSinceMs == 0L) TorrentEngine.stallSinceMs = System.currentTimeMillis()
                } else if (progress.downloadRate > 0 || progress.fileDoneBytes > 0L) {
                    TorrentEngine.stallSinceMs = 0L
                }
                try {
                    val th = mgr.find(h)
                    val ti = TorrentEngine.currentInfo
                    if (th != null && ti != null) {
                        TorrentEngine.refreshHeadTailHave(th, ti, TorrentEngine.selectedFileIndex)
                        // Priorities are reapplied while the head or tail is short, and also on
                        // every tick once some file bytes are done.
                        if (TorrentEngine.headHavePieces < TorrentEngine.headNeedPieces ||
                            TorrentEngine.tailHavePieces < TorrentEngine.tailNeedPieces ||
                            progress.fileDoneBytes > 0L
                        ) {
                            TorrentEngine.applyStreamingPriorities(th, ti, TorrentEngine.selectedFileIndex, true)
                        }
                    }
                } catch (_: Throwable) {
                }
                // For example, if the stamp is t and peers persist with no data, needStall becomes
                // true from t+12000 ms.
                val needStall = progress.numPeers > 0 && heur && TorrentEngine.stallSinceMs > 0L &&
                    System.currentTimeMillis() - TorrentEngine.stallSinceMs >= 12000L
                val shouldCheck = progress.numPeers <= 0 && progress.downloadRate <= 0
                val needEdge = progress.numPeers > 0 &&
                    TorrentEngine.headHavePieces < TorrentEngine.headNeedPieces && progress.fileDoneBytes > 0L
                val needTail = progress.numPeers > 0 &&
                    TorrentEngine.tailHavePieces < TorrentEngine.tailNeedPieces && progress.fileDoneBytes > 0L
                if (shouldCheck || needStall || needEdge || needTail) {
                    try {
                        // The flag is true for stall, edge or tail cases and false when only
                        // shouldCheck (no peers, no rate) triggered.
                        TorrentEngine.stabilizeAndBoost(mgr, h, needStall || needEdge || needTail)
                    } catch (t: Throwable) {
                        Log.w("TorrentEngine", "periodic boost: ${t.message}")
                    }
                }
            }
        } catch (e: Throwable) {
            Log.w("TorrentEngine", "postTorrentUpdates: ${e.message}")
        }
        // Re-run every 1.5 s on the native executor while the engine is started.
        if (TorrentEngine.started.get()) {
            TorrentEngine.nativeExecutor.execute {
                try {
                    Thread.sleep(1500)
                } catch (_: InterruptedException) {
                }
                // started is rechecked after the sleep, so stopping during the wait ends the loop.
                if (TorrentEngine.started.get()) run()
            }
        }
    }
}
