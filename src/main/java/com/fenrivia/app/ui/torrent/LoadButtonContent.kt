/*
 * Lays out the local-file load button's row: a folder icon, an 8 dp gap, then a bold label.
 * Because loading.value is read here, the label recomposes whenever the caller flips that shared
 * state.
 */
package com.fenrivia.app.ui.torrent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** 加载按钮内容：图标 + 文字 */
@Composable
fun RowScope.LoadButtonContent(loading: MutableState<Boolean>) {
    Icon(Icons.Default.FolderOpen, null)
    Spacer(Modifier.width(8.dp))
    // While loading is true the label shows parsing in progress; when false it prompts the user to
    // pick a local torrent file.
    Text(
        if (loading.value) "解析中…" else "选择本地种子文件",
        fontWeight = FontWeight.SemiBold
    )
}
