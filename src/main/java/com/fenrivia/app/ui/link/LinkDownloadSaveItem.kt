/*
 * Shows one full-width button that hands a single file to requestSaveToGallery. Along with the
 * file it passes the caller's scope, context, permission launcher and the error, status and
 * pendingGalleryFile holders.
 */
package com.fenrivia.app.ui.link

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenrivia.app.ui.theme.accent
import com.fenrivia.app.ui.theme.bgCard
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * The file is a plain parameter, so a recomposition with a different File rebinds the click to
 * that file. The button is disabled only while busy; nothing here checks the file.
 */
@Composable
fun LazyItemScope.LinkDownloadSaveItem(
    busy: Boolean,
    scope: CoroutineScope,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    file: File,
    error: MutableState<String?>,
    status: MutableState<String>,
    pendingGalleryFile: MutableState<File?>,
) {
    // The file goes last in the argument list after the shared state holders, matching
    // requestSaveToGallery's parameter order.
    Button(
        onClick = {
            requestSaveToGallery(
                scope, context, permissionLauncher,
                error, status, pendingGalleryFile, file,
            )
        },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth().height(42.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = bgCard,
            contentColor = accent,
        ),
    ) {
        // Decorative icon with null contentDescription; the text label carries the meaning.
        Icon(Icons.Default.PhotoLibrary, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text("单独保存到系统相册")
    }
}
