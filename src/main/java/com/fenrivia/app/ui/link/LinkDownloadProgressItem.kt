/*
 * Draws a thin download progress bar with a status line under it. Both read caller-owned mutable
 * states, so they recompose whenever those values change.
 */
package com.fenrivia.app.ui.link

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenrivia.app.ui.theme.accent
import com.fenrivia.app.ui.theme.bgCard
import com.fenrivia.app.ui.theme.textMuted

@Composable
internal fun LazyItemScope.LinkDownloadProgressItem(
    resolving: MutableState<Boolean>,
    progress: MutableState<Float>,
    downloading: MutableState<Boolean>,
) {
    // The lambda form reads the state when the bar is drawn. While resolving, or until progress
    // rises above zero, the bar shows empty.
    LinearProgressIndicator(
        progress = {
            if (resolving.value || progress.value <= 0f) 0f else progress.value
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(6.dp),
        color = accent,
        trackColor = bgCard,
    )
    Text(
        text = when {
            resolving.value -> "解析中…"
            // Progress is a fraction from 0 to 1, so 0.425 shows as 42 percent because toInt
            // truncates. When neither flag is set, the line is empty.
            downloading.value -> "下载进度 ${(progress.value * 100).toInt()}%"
            else -> ""
        },
        modifier = Modifier.padding(top = 4.dp),
        color = textMuted,
        fontSize = 11.sp,
    )
}
