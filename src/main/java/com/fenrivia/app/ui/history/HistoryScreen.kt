/*
 * Shows the local watch history as a list. Each row has the episode name, position and duration as
 * m:ss, and a progress bar. The title bar's sweep icon clears all history in a coroutine, and
 * tapping a row passes the whole entry to onPlay.
 */
package com.fenrivia.app.ui.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenrivia.app.FenriViaApp
import com.fenrivia.app.data.local.WatchHistoryEntity
import com.fenrivia.app.ui.detail.ScreenTitleBar
import com.fenrivia.app.ui.theme.Accent
import com.fenrivia.app.ui.theme.TextSecondary
import kotlinx.coroutines.launch

/** The watch history, newest first; a row resumes the film where it was left. */
@Composable
fun HistoryScreen(onBack: () -> Unit, onPlay: (WatchHistoryEntity) -> Unit) {
    val repo = FenriViaApp.instance.localRepository
    // remember keeps one flow subscription across recompositions. The list starts empty, so the
    // empty message can appear before the first emission.
    val history by remember { repo.observeHistory() }.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize()) {
        ScreenTitleBar("观看历史", onBack) {
            IconButton(onClick = { scope.launch { repo.clearHistory() } }) { Icon(Icons.Filled.DeleteSweep, "清空") }
        }
        if (history.isEmpty()) Text("暂无观看记录", Modifier.padding(24.dp), color = TextSecondary, fontSize = 14.sp)
        else LazyColumn(Modifier.fillMaxSize()) {
            // Keyed by filmId, so each entry needs a distinct filmId.
            items(history, key = { it.filmId }) { h ->
                Column(Modifier.fillMaxWidth().clickable { onPlay(h) }.padding(horizontal = 16.dp, vertical = 10.dp)) {
                    Text(h.name, fontSize = 16.sp)
                    Text("${h.episodeName} · ${clock(h.positionMs)} / ${clock(h.durationMs)}", color = TextSecondary, fontSize = 13.sp)
                    // E.g. 30 000 of 120 000 ms gives 0.25; a duration of 0 or less gives an empty
                    // bar.
                    val progress = if (h.durationMs > 0) h.positionMs.toFloat() / h.durationMs else 0f
                    LinearProgressIndicator({ progress }, Modifier.fillMaxWidth().padding(top = 6.dp), color = Accent)
                }
            }
        }
    }
}

/**
 * Minutes are not wrapped into hours: 3 725 000 ms prints 62:05.
 */
private fun clock(ms: Long) = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)
