package com.fenrivia.app.ui.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenrivia.app.FenriViaApp
import com.fenrivia.app.data.local.WatchHistoryEntity
import com.fenrivia.app.ui.favorites.backIcon
import com.fenrivia.app.ui.theme.Accent
import com.fenrivia.app.ui.theme.TextSecondary
import kotlinx.coroutines.launch

/** The watch history, newest first; a row resumes the film where it was left. */
@Composable
fun HistoryScreen(onBack: () -> Unit, onPlay: (WatchHistoryEntity) -> Unit) {
    val repo = FenriViaApp.instance.localRepository
    val history by remember { repo.observeHistory() }.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = backIcon)
            Text("观看历史", Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            IconButton(onClick = { scope.launch { repo.clearHistory() } }) {
                Icon(Icons.Filled.DeleteSweep, contentDescription = "清空")
            }
        }
        if (history.isEmpty()) {
            Text("暂无观看记录", Modifier.padding(24.dp), color = TextSecondary, fontSize = 14.sp)
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                items(history, key = { it.filmId }) { h ->
                    Column(Modifier.fillMaxWidth().clickable { onPlay(h) }.padding(horizontal = 16.dp, vertical = 10.dp)) {
                        Text(h.name, fontSize = 16.sp)
                        Text(
                            "${h.episodeName} · ${clock(h.positionMs)} / ${clock(h.durationMs)}",
                            color = TextSecondary,
                            fontSize = 13.sp,
                        )
                        LinearProgressIndicator(
                            progress = { if (h.durationMs > 0) (h.positionMs.toFloat() / h.durationMs).coerceIn(0f, 1f) else 0f },
                            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                            color = Accent,
                        )
                    }
                }
            }
        }
    }
}

/** m:ss of a position in milliseconds. */
private fun clock(ms: Long): String {
    val s = ms / 1000
    return "%d:%02d".format(s / 60, s % 60)
}
