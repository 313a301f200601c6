/*
 * Keeps the list of link downloads as JSON in the app's files directory and exposes it as a
 * StateFlow. Every change rewrites the whole file.
 */
package com.fenrivia.app.data.link

import com.fenrivia.app.FenriViaApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File

@Serializable
data class LinkDownloadRecord(
    val id: String,
    val title: String,
    val filePath: String,
    val ext: String,
    val size: Long,
    val sourceUrl: String,
)

object LinkDownloadStore {
    private val file: File get() = File(FenriViaApp.instance.filesDir, "link_downloads.json")
    /**
     * Loaded on first use; a missing or unreadable file starts an empty list.
     */
    private val state by lazy {
        MutableStateFlow(runCatching { Json.decodeFromString<List<LinkDownloadRecord>>(file.readText()) }.getOrDefault(emptyList()))
    }

    /**
     * Created on each access if it is absent.
     */
    val dir: File get() = File(FenriViaApp.instance.filesDir, "link_downloads").apply { mkdirs() }

    val records: StateFlow<List<LinkDownloadRecord>> get() = state

    /**
     * New records go to the front, so the list stays newest first.
     */
    fun add(record: LinkDownloadRecord) = save { listOf(record) + it }

    fun remove(id: String, deleteFile: Boolean) {
        // Looked up before removal so the file path is still known for deletion.
        val record = state.value.firstOrNull { it.id == id }
        save { list -> list.filter { it.id != id } }
        if (deleteFile && record != null) File(record.filePath).delete()
    }

    private fun save(change: (List<LinkDownloadRecord>) -> List<LinkDownloadRecord>) {
        state.value = change(state.value)
        file.writeText(Json.encodeToString(state.value))
    }
}
