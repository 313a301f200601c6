/*
 * Hosts the torrent screen: one remembered ExoPlayer plus remembered state holders that
 * TorrentPlayActions and TorrentPlayState read and write. Loading a torrent file or resolving a
 * magnet link fills the file list, and picking a file leads to startPlay, which sets downloading.
 * A LaunchedEffect keyed on downloading then polls TorrentEngine once a second, updates progress
 * and the status line, and reopens the growing file until playback succeeds. A LazyColumn lists
 * the torrent's files, then the stored download records.
 */
package com.fenrivia.app.ui.torrent

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.ui.compose.PlayerSurface
import com.fenrivia.app.data.torrent.TorrentDownloadRecord
import com.fenrivia.app.data.torrent.TorrentDownloadStore
import com.fenrivia.app.data.torrent.TorrentEngine
import com.fenrivia.app.data.torrent.TorrentFileItem
import com.fenrivia.app.ui.detail.ScreenTitleBar
import com.fenrivia.app.ui.downloads.formatSize
import com.fenrivia.app.ui.theme.accent
import com.fenrivia.app.ui.theme.textMuted
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A local .torrent (tab 0) or a magnet link (tab 1), its files played while they download, and the download records. */
@Composable
fun TorrentPlayScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Remembered so recomposition keeps one player; both disposable effects below key on it, so
    // they run when the screen enters and dispose when it leaves.
    val player = remember { ExoPlayer.Builder(context).build() }
    val extractorsFactory = remember { DefaultExtractorsFactory() }

    // Each holder is passed by reference to the helpers, which mutate it; the composable reads
    // them only to draw.
    val tabIndex = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val files = remember { mutableStateOf<List<TorrentFileItem>>(emptyList()) }
    val name = remember { mutableStateOf("") }
    val torrentBytes = remember { mutableStateOf<ByteArray?>(null) }
    val totalSize = remember { mutableStateOf(0L) }
    val statusHint = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val magnetInput = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<TorrentFileItem?>(null) }
    val downloading = remember { mutableStateOf(false) }
    val wantProgressivePlay = remember { mutableStateOf(false) }
    val playFile = remember { mutableStateOf<File?>(null) }
    val needPlayRetry = remember { mutableStateOf(false) }
    // Bytes of the selected file that were done at the last open attempt in the polling loop; 0
    // means no attempt has been made there yet.
    val lastPlayTryDoneBytes = remember { mutableStateOf(0L) }
    val isPlayingOk = remember { mutableStateOf(false) }
    val playFailCount = remember { mutableStateOf(0) }
    val progress = remember { mutableStateOf<TorrentEngine.Progress?>(null) }

    DisposableEffect(player) { ReleasePlayerOnDispose(player) }
    DisposableEffect(player) {
        val listener = TorrentPlayListener(isPlayingOk, needPlayRetry, playFailCount)
        player.addListener(listener)
        PlayerListenerDisposable(player, listener)
    }

    // A cancelled pick delivers null and changes nothing; loading is set before the launch, so the
    // button disables at once.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            setLoading(loading, true)
            scope.launch { loadTorrent(context, uri, error, files, name, torrentBytes, totalSize, statusHint, loading) }
        }
    }
    val resolveMagnet = TorrentPlayAction(player, {
        setError(error, null)
        setLoading(loading, true)
        scope.launch {
            // Started undispatched so status collection begins before fetchMagnetBytes suspends;
            // the finally block cancels it on every outcome.
            val hints = launch(start = CoroutineStart.UNDISPATCHED) { collectMagnetStatus(loading, statusHint) }
            try {
                val bytes = fetchMagnetBytes(context, getMagnetInput(magnetInput))
                // Parsed before anything is stored, so a failed fetch or parse stores nothing new;
                // the catch then empties name, files and bytes.
                val parsed = parseTorrent(bytes)
                setTorrentBytes(torrentBytes, bytes)
                setName(name, parsed.name)
                setFiles(files, parsed.files)
                setTotalSize(totalSize, parsed.totalSize)
            } catch (t: Throwable) {
                setError(error, t.message ?: "磁力解析失败")
                setFiles(files, emptyList())
                setName(name, "")
                setTorrentBytes(torrentBytes, null)
            } finally {
                hints.cancel()
                setLoading(loading, false)
            }
        }
    }, focusManager, keyboardController, context)

    // Restarts whenever downloading flips; setting it false cancels the running loop, and the
    // while check also ends it.
    LaunchedEffect(downloading.value) {
        while (downloading.value) {
            withContext(Dispatchers.IO) { delay(1000) }
            // One snapshot per second drives both the progress state and every decision below.
            val p = TorrentEngine.snapshot()
            setProgress(progress, p)
            // A STOPPED engine ends polling without touching downloading or the status line.
            if (p.state == "STOPPED") break
            if (p.error != null) {
                setError(error, p.error)
                setDownloading(downloading, false)
                break
            }
            val file = playFile.value
            // Reopens only a video that is not yet playing, either on the first try or after a
            // failure, and only once the file has grown past the last try. Example: a try at 4 MB
            // fails; ticks still at 4 MB are skipped, and the tick that sees 5 MB reopens and
            // records 5 MB.
            if (wantProgressivePlay.value && !isPlayingOk.value && file != null &&
                (lastPlayTryDoneBytes.value == 0L || needPlayRetry.value) && p.fileDoneBytes > lastPlayTryDoneBytes.value
            ) {
                lastPlayTryDoneBytes.value = p.fileDoneBytes
                openLocalFile(player, error, playFile, needPlayRetry, isPlayingOk, extractorsFactory, statusHint, file.path)
                playBoostSecond()
            }
            // A finished download clears downloading, which ends polling through the effect's key,
            // so this hint stays as the last one.
            if (p.isFinished) {
                setDownloading(downloading, false)
                setStatusHint(statusHint, "下载完成，已移入「我的下载」")
            } else {
                // Playing wins over a pending retry; the retry suffix shows the listener's failure
                // count.
                val playing = when {
                    isPlayingOk.value -> " · 播放中"
                    needPlayRetry.value -> " · 播放失败 ${getPlayFailCount(playFailCount)} 次，等待更多数据"
                    else -> ""
                }
                // Example: progress 0.437 with 12 peers reads "43%" followed by the speed and the
                // peer count; toInt truncates, so 0.999 shows 99.
                setStatusHint(statusHint, "已下载 ${(p.progress * 100).toInt()}% · ${formatSpeed(p.downloadRate)} · ${p.numPeers} 个节点$playing")
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        ScreenTitleBar("种子播放", onBack)
        TabRow(selectedTabIndex = tabIndex.intValue, indicator = { positions -> TabIndicator(positions, tabIndex) }) {
            listOf("本地种子", "磁力链接").forEachIndexed { i, title ->
                Tab(selected = tabIndex.intValue == i, onClick = { tabIndex.intValue = i }, text = { TabTitle(title, i, tabIndex) })
            }
        }
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tab 0 picks a .torrent through the system content picker, filtered by the BitTorrent
            // MIME type; tab 1 takes a typed magnet link.
            if (tabIndex.intValue == 0) {
                Button(onClick = { picker.launch("application/x-bittorrent") }, enabled = !loading.value, modifier = Modifier.fillMaxWidth()) {
                    LoadButtonContent(loading)
                }
            } else {
                OutlinedTextField(magnetInput.value, { magnetInput.value = it }, Modifier.fillMaxWidth(), label = { Text("磁力链接") }, singleLine = true)
                Button(onClick = resolveMagnet, enabled = !loading.value, modifier = Modifier.fillMaxWidth()) { MagnetLoadLabel(loading) }
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (statusHint.value.isNotEmpty()) Text(statusHint.value, color = textMuted)
            // Stopping runs in a coroutine because stopCurrentDownload suspends; the flags clear
            // only after it returns, and clearing downloading also ends the polling effect.
            if (downloading.value) {
                OutlinedButton(onClick = {
                    scope.launch {
                        stopCurrentDownload()
                        setDownloading(downloading, false)
                        setWantProgressivePlay(wantProgressivePlay, false)
                        setStatusHint(statusHint, "已停止下载，可在下载记录中继续")
                    }
                }) { Text("停止下载") }
            }
            // The video surface appears only once a file to play is set.
            if (playFile.value != null) PlayerSurface(player, Modifier.fillMaxWidth().height(180.dp))
        }
        val fileItems = files.value
        val fileContent = FileItemContent(
            fileItems, focusManager, keyboardController, context, player, scope, extractorsFactory, selected, loading,
            torrentBytes, tabIndex, error, downloading, wantProgressivePlay, playFile, needPlayRetry, lastPlayTryDoneBytes,
            isPlayingOk, playFailCount, statusHint, progress, magnetInput,
        )
        // Read once here: the list's builder runs later and must see the same list as the rows.
        val recordItems = TorrentDownloadStore.records.collectAsState().value
        val recordContent = DownloadRecordItemContent(
            recordItems, extractorsFactory, player, scope, context, error, playFile, needPlayRetry, isPlayingOk, statusHint,
            wantProgressivePlay, selected, downloading, progress,
        )
        // Takes the height left under the controls; files come first, then records, each block
        // behind its own heading.
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            if (name.value.isNotEmpty()) heading("${name.value} · ${formatSize(totalSize.value)}")
            // Each file row's key comes from the file's index in the torrent.
            items(fileItems.size, key = ItemKeyLambda({ (it as TorrentFileItem).index }, fileItems), contentType = ItemContentTypeLambda(NoContentType, fileItems)) {
                fileContent(this, it)
            }
            if (recordItems.isNotEmpty()) heading("下载记录")
            // Records are keyed by id and drawn from the list read above.
            items(recordItems.size, key = ItemKeyLookup({ (it as TorrentDownloadRecord).id }, recordItems), contentType = ItemContentTypeLookup(NullItemContentType(), recordItems)) {
                recordContent(this, it)
            }
        }
    }
}

/**
 * Headings are plain items without keys.
 */
private fun LazyListScope.heading(text: String) = item { Text(text, Modifier.padding(12.dp), fontWeight = FontWeight.Bold) }

@Composable
internal fun FileRow(item: TorrentFileItem, isSelected: Boolean, enabled: Boolean, onActivate: () -> Unit) {
    // When disabled, the row still draws but ignores taps.
    Column(Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onActivate).padding(horizontal = 12.dp, vertical = 10.dp)) {
        // The selected file is drawn bold in the accent color; other files use the default color.
        Text(item.path, color = if (isSelected) accent else Color.Unspecified, fontWeight = if (isSelected) FontWeight.Bold else null)
        Text(formatSize(item.size), color = textMuted)
    }
}

@Composable
internal fun DownloadRecordRow(record: TorrentDownloadRecord, onPlayLast: () -> Unit, onPlay: () -> Unit, onDelete: () -> Unit) {
    // Integer percent: for example, 300 of 1200 bytes gives 25; a total of zero or less shows 0
    // instead of dividing.
    val percent = if (record.totalBytes > 0) record.doneBytes * 100 / record.totalBytes else 0
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(record.fileName)
            // Finished takes precedence over active, and active over paused.
            val state = if (record.isFinished) "已完成 · ${formatSize(record.totalBytes)}" else if (record.isActive) "下载中 $percent%" else "已暂停 $percent%"
            Text(state, color = textMuted)
        }
        TextButton(onClick = onPlayLast) { Text("播放") }
        // Continue is offered only for a record that is neither finished nor active, while play is
        // always offered.
        if (!record.isFinished && !record.isActive) TextButton(onClick = onPlay) { Text("继续下载") }
        IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "删除记录") }
    }
}
