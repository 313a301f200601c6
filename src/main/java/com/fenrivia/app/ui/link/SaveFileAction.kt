/*
 * Saves a file to the gallery in a suspending call. The reported message goes to status when the
 * save succeeds and to error when it fails.
 */
package com.fenrivia.app.ui.link

import android.content.Context

import androidx.compose.runtime.MutableState

import java.io.File

internal class SaveFileAction(
    private val context: Context,
    private val file: File,
    private val status: MutableState<String>,
    private val error: MutableState<String?>,
) {
    suspend operator fun invoke() {
        saveToGallery(context, file) { message, success ->
            if (success) {
                status.value = message
            } else {
                error.value = message
            }
        }
    }
}
