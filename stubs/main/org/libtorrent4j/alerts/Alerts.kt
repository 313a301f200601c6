// Stand-in for libtorrent4j's alerts (see SessionManager.kt): those the app listens for.
package org.libtorrent4j.alerts

import org.libtorrent4j.ErrorCode
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentStatus

enum class AlertType(private val swigValue: Int) {
    ADD_TORRENT(67), STATE_UPDATE(68), TORRENT_FINISHED(27), TORRENT_ERROR(88), FILE_COMPLETED(14);

    fun swig(): Int = swigValue
}

abstract class Alert<T> internal constructor(private val type: AlertType, private val message: String) {
    fun type(): AlertType = type
    fun message(): String = message
}

/**
 * The handle goes only into the message text; unlike libtorrent4j's torrent alerts, none of these
 * offers handle().
 */
class AddTorrentAlert internal constructor(handle: TorrentHandle, private val error: ErrorCode) :
    Alert<AddTorrentAlert>(AlertType.ADD_TORRENT, "added ${handle.infoHash()}") {
    fun error(): ErrorCode = error
}

class StateUpdateAlert internal constructor(private val status: List<TorrentStatus>) :
    Alert<StateUpdateAlert>(AlertType.STATE_UPDATE, "${status.size} torrents changed") {
    fun status(): List<TorrentStatus> = status
}

class TorrentFinishedAlert internal constructor(handle: TorrentHandle) :
    Alert<TorrentFinishedAlert>(AlertType.TORRENT_FINISHED, "${handle.infoHash()} torrent finished downloading")

class TorrentErrorAlert internal constructor(handle: TorrentHandle, error: ErrorCode) :
    Alert<TorrentErrorAlert>(AlertType.TORRENT_ERROR, "${handle.infoHash()} ERROR: ${error.message}")

class FileCompletedAlert internal constructor(handle: TorrentHandle, index: Int) :
    Alert<FileCompletedAlert>(AlertType.FILE_COMPLETED, "${handle.infoHash()}: file $index finished downloading")
