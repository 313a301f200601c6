/*
 * Routes state-update, finish, error and file-completed alerts into TorrentEngine's shared
 * progress. State updates are handed to onStateUpdate. A finish marks progress complete, then
 * promotes and publishes. Errors record their message.
 */
package com.fenrivia.app.data.torrent

import android.util.Log

import org.libtorrent4j.AlertListener
import org.libtorrent4j.alerts.Alert
import org.libtorrent4j.alerts.AlertType
import org.libtorrent4j.alerts.StateUpdateAlert
import org.libtorrent4j.alerts.TorrentFinishedAlert

class EnsureStartedAlertListener : AlertListener {
    override fun types(): IntArray = intArrayOf(
        AlertType.STATE_UPDATE.swig(),
        AlertType.TORRENT_FINISHED.swig(),
        AlertType.TORRENT_ERROR.swig(),
        AlertType.FILE_COMPLETED.swig()
    )

    override fun alert(alert: Alert<*>) {
        try {
            when (alert) {
                is StateUpdateAlert -> TorrentEngine.onStateUpdate(alert)
                is TorrentFinishedAlert -> {
                    // Finishing forces the state to FINISHED, progress to 1 and done bytes to the
                    // file total, before promotion and publishing read the progress.
                    TorrentEngine.progressRef.updateAndGet { p ->
                        p.copy(state = "FINISHED", progress = 1f, fileDoneBytes = p.fileTotalBytes, isFinished = true)
                    }
                    TorrentEngine.onDownloadFinishedPromote()
                    TorrentEngine.publishToStore()
                }
                else -> {
                    // FILE_COMPLETED alerts also reach this branch but change nothing; only
                    // TORRENT_ERROR stores the message with state ERROR.
                    val msg = alert.message()
                    if (alert.type() == AlertType.TORRENT_ERROR) {
                        TorrentEngine.progressRef.updateAndGet { p -> p.copy(error = msg, state = "ERROR") }
                    }
                }
            }
        } catch (t: Throwable) {
            // Exceptions are logged and swallowed, so a failing handler does not throw out of
            // alert dispatch.
            Log.w("TorrentEngine", "alert handler: ${t.message}")
        }
    }
}
