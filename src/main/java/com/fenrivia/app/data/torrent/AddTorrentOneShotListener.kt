/*
 * Waits for one add-torrent alert and reports its outcome through shared objects: on failure the
 * error message goes into addErr, and on success the torrent's info hash is stored on
 * TorrentEngine and addDone is set. The latch is counted down in every handled case, so a caller
 * blocked on it resumes.
 */
package com.fenrivia.app.data.torrent

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import org.libtorrent4j.AlertListener
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.alerts.AddTorrentAlert
import org.libtorrent4j.alerts.Alert
import org.libtorrent4j.alerts.AlertType

class AddTorrentOneShotListener internal constructor(
    private val addErr: AtomicReference<String?>,
    private val ti: TorrentInfo,
    private val addDone: AtomicBoolean,
    private val latch: CountDownLatch
) : AlertListener {
    override fun types(): IntArray = intArrayOf(AlertType.ADD_TORRENT.swig())
    override fun alert(alert: Alert<*>) {
        // Other alert kinds return here without touching the latch.
        if (alert !is AddTorrentAlert) return
        try {
            val ec = alert.error()
            if (ec != null && ec.isError()) {
                addErr.set(ec.message)
            } else {
                TorrentEngine.infoHash = ti.infoHash()
                addDone.set(true)
            }
        } catch (t: Throwable) {
            // A null exception message falls back to a fixed text, so addErr is never left null
            // after a throw.
            addErr.set(t.message ?: "ADD_TORRENT 处理失败")
        } finally {
            // In finally so the waiter wakes even when reading the alert throws.
            latch.countDown()
        }
    }
}
