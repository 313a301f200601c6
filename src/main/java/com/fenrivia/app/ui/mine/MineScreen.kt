package com.fenrivia.app.ui.mine

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenrivia.app.ui.theme.Accent

@Composable
fun MineScreen(
    onHistoryClick: () -> Unit,
    onFavoritesClick: () -> Unit,
    onTorrentClick: () -> Unit,
    onDownloadsClick: () -> Unit,
    onLinkDownloadClick: () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text("我的", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        MineEntry(Icons.Default.History, "观看历史", onHistoryClick)
        MineEntry(Icons.Default.Favorite, "我的收藏", onFavoritesClick)
        MineEntry(Icons.Default.Share, "种子播放", onTorrentClick)
        MineEntry(Icons.Default.Download, "我的下载", onDownloadsClick)
        MineEntry(Icons.Default.Link, "链接下载", onLinkDownloadClick)
    }
}

@Composable
private fun MineEntry(icon: ImageVector, title: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = Accent)
        Spacer(Modifier.width(12.dp))
        Text(title, fontSize = 16.sp)
    }
}
