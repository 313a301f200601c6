/*
 * Keeps torrent download records as JSON in the app's files directory and exposes them as a
 * StateFlow. Each change updates the flow and rewrites the whole file inside one lock, so saves
 * from different threads, such as engine progress, do not interleave.
 */
package com.fenrivia.app.data.torrent

import com.fenrivia.app.FenriViaApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File

@Serializable
data class TorrentDownloadRecord(
    val id: String,
    val torrentName: String,
    val fileName: String,
    val filePath: String,
    val totalBytes: Long,
    val fileIndex: Int,
    val torrentPath: String,
    val magnet: String = "",
    val doneBytes: Long = 0L,
    val isFinished: Boolean = false,
    val isActive: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis(),
)

object TorrentDownloadStore {
    /**
     * Unknown keys in the stored file are skipped when decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val file: File get() = File(FenriViaApp.instance.filesDir, "torrent_downloads.json")
    private val state by lazy {
        // A missing or unreadable file starts an empty list.
        MutableStateFlow(runCatching { json.decodeFromString<List<TorrentDownloadRecord>>(file.readText()) }.getOrDefault(emptyList()))
    }

    val downloadsDir: File get() = File(FenriViaApp.instance.filesDir, "downloads").apply { mkdirs() }

    val records: StateFlow<List<TorrentDownloadRecord>> get() = state

    fun get(id: String): TorrentDownloadRecord? = state.value.firstOrNull { it.id == id }

    /**
     * Removes any record with the same id and puts the new one first, so the latest update sorts
     * to the top.
     */
    fun upsert(record: TorrentDownloadRecord) = save { list -> listOf(record) + list.filter { it.id != record.id } }

    fun remove(id: String) = save { list -> list.filter { it.id != id } }

    private fun save(change: (List<TorrentDownloadRecord>) -> List<TorrentDownloadRecord>) {
        synchronized(this) {
            state.update(change)
            file.writeText(json.encodeToString(state.value))
        }
    }
}
