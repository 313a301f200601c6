package com.fenrivia.app.ui.downloads

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable


// Placeholder until its issue lands.
@Composable
fun MyDownloadsScreen(onBack: () -> Unit) {
    Text("我的下载")
}
