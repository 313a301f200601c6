/*
 * Click handler that checks a download record's file on disk. If the file is there, it passes the
 * file to requestSaveToGallery together with the permission launcher, the pending-file state and
 * the status and error states.
 */
package com.fenrivia.app.ui.link

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.fenrivia.app.data.link.LinkDownloadRecord
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class SaveToGalleryAction(
    val rec: LinkDownloadRecord,
    val scope: CoroutineScope,
    val context: Context,
    val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    val error: MutableState<String?>,
    val status: MutableState<String>,
    val pendingGalleryFile: MutableState<File?>,
) : () -> Unit {

    override fun invoke() {
        val file = File(rec.filePath)
        // The check runs at click time, so a file removed after downloading leads to the error
        // message instead.
        if (file.exists()) {
            requestSaveToGallery(scope, context, permissionLauncher, error, status, pendingGalleryFile, file)
        } else {
            setError(error, "文件不存在")
        }
    }
}
