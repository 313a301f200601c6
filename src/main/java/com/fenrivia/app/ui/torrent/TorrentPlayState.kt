/*
 * Thin setters and getters over the Compose state holders of the torrent screen, so the screen and
 * its actions write each holder through one named function. Each setter assigns the value
 * directly, which recomposes whatever reads it. Two of them adapt the value: setStatusHint turns
 * null into an empty string, and getMagnetInput trims the typed link.
 */
package com.fenrivia.app.ui.torrent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenrivia.app.data.torrent.TorrentEngine
import com.fenrivia.app.data.torrent.TorrentFileItem
import java.io.File

internal fun setError(state: MutableState<String?>, value: String?) { state.value = value }
/**
 * A null hint becomes empty, which the screen treats as no hint to show.
 */
internal fun setStatusHint(state: MutableState<String>, value: String?) { state.value = value.orEmpty() }
internal fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setFiles(state: MutableState<List<TorrentFileItem>>, value: List<TorrentFileItem>) { state.value = value }
internal fun setName(state: MutableState<String>, value: String) { state.value = value }
internal fun setTorrentBytes(state: MutableState<ByteArray?>, value: ByteArray?) { state.value = value }
internal fun setTotalSize(state: MutableState<Long>, value: Long) { state.value = value }
internal fun setSelected(state: MutableState<TorrentFileItem?>, value: TorrentFileItem?) { state.value = value }
internal fun setDownloading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setWantProgressivePlay(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setPlayFile(state: MutableState<File?>, value: File?) { state.value = value }
internal fun setNeedPlayRetry(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setIsPlayingOk(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setPlayFailCount(state: MutableState<Int>, value: Int) { state.value = value }
internal fun getPlayFailCount(state: MutableState<Int>): Int = state.value
internal fun setProgress(state: MutableState<TorrentEngine.Progress?>, value: TorrentEngine.Progress?) { state.value = value }
internal fun getProgress(state: MutableState<TorrentEngine.Progress?>): TorrentEngine.Progress? = state.value
internal fun getTabIndex(state: MutableIntState): Int = state.intValue
/**
 * Trimming drops spaces around a pasted link; an all-blank input yields an empty string.
 */
internal fun getMagnetInput(state: MutableState<String>): String = state.value.trim()
