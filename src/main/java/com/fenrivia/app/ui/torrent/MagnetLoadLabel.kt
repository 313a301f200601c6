/*
 * Bold magnet-button label that reads loading.value, so toggling that state switches between the
 * in-progress text and the parse-magnet prompt.
 */
package com.fenrivia.app.ui.torrent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

/** 磁力解析按钮文本 */
@Composable
fun RowScope.MagnetLoadLabel(loading: MutableState<Boolean>) {
    Text(
        if (loading.value) "解析中…" else "解析磁力",
        fontWeight = FontWeight.SemiBold
    )
}
