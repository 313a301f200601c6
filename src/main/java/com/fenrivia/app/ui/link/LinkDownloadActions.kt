/*
 * Renders two equal-width buttons that both pass the screen's shared state holders to doDownload
 * and differ only in the saveDirectly flag. The caller owns every MutableState. This composable
 * only reads resolved and downloading, to decide enablement and the label, and leaves all writes
 * to doDownload. Both buttons stay disabled while busy is true or resolved is null, so doDownload
 * is reached from here only after a link has been resolved.
 */
package com.fenrivia.app.ui.link

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenrivia.app.data.link.LinkDownloadEngine
import com.fenrivia.app.ui.theme.accent
import java.io.File
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import kotlinx.coroutines.CoroutineScope

/**
 * Declared on LazyItemScope, so it can only be placed inside a lazy list item. The states are
 * passed as MutableState rather than plain values so that doDownload can update them after the
 * click lambda returns, and each change recomposes this item.
 */
@Composable
fun LazyItemScope.LinkDownloadActions(
    busy: Boolean,
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    context: Context,
    player: ExoPlayer,
    mediaFactory: ProgressiveMediaSource.Factory,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    resolved: MutableState<LinkDownloadEngine.ResolveResult?>,
    error: MutableState<String?>,
    downloading: MutableState<Boolean>,
    progress: MutableState<Float>,
    status: MutableState<String>,
    resolvedSource: MutableState<String?>,
    input: MutableState<String>,
    lastLocalFile: MutableState<File?>,
    playFile: MutableState<File?>,
    pendingGalleryFile: MutableState<File?>,
) {
    // 下载按钮行
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // 下载到应用
        Button(
            onClick = {
                doDownload(
                    scope, focus, keyboard, resolved,
                    error, downloading, progress, status,
                    resolvedSource, input, context, lastLocalFile,
                    player, mediaFactory, playFile,
                    permissionLauncher, pendingGalleryFile,
                    saveDirectly = false,
                )
            },
            enabled = !busy && resolved.value != null,
            modifier = Modifier.weight(1f).height(46.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = accent,
                contentColor = Color(0xFF1A1000),
            ),
        ) {
            // The icon is decorative, so contentDescription is null and accessibility services
            // read only the text label.
            Icon(Icons.Default.Download, contentDescription = null)
            // Same 6 dp icon-to-label gap as the second button, so both buttons' contents line up.
            Spacer(Modifier.width(6.dp))
            // The label reads downloading.value, so it switches to the in-progress text while a
            // download runs. The second button's label never changes.
            Text(
                if (downloading.value) "下载中…" else "下载到应用",
                fontWeight = FontWeight.SemiBold,
            )
        }
        // 直接保存
        Button(
            onClick = {
                doDownload(
                    scope, focus, keyboard, resolved,
                    error, downloading, progress, status,
                    resolvedSource, input, context, lastLocalFile,
                    player, mediaFactory, playFile,
                    permissionLauncher, pendingGalleryFile,
                    saveDirectly = true,
                )
            },
            enabled = !busy && resolved.value != null,
            modifier = Modifier.weight(1f).height(46.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF2A3A20),
                contentColor = Color(0xFFB8F080),
            ),
        ) {
            // The layout matches the first button; only the icon, the colours and saveDirectly =
            // true differ. Any change to doDownload's parameter list must be made in both onClick
            // calls.
            Icon(Icons.Default.SaveAlt, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text("直接保存到相册", fontWeight = FontWeight.SemiBold)
        }
    }
}
