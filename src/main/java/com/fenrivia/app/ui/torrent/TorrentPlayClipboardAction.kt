/*
 * Function-object wrapper that passes the clipboard manager, the error, file and retry states, the
 * focus manager, the nullable keyboard controller and the context to runClipboardAction on each
 * invoke. Holding these as fields lets the action be handed around as a plain () -> Unit callback.
 */
package com.fenrivia.app.ui.torrent

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import java.io.File

class TorrentPlayClipboardAction(
    private val clipboardManager: ClipboardManager,
    private val errorState: MutableState<String>,
    private val fileState: MutableState<File?>,
    private val retryState: MutableState<Boolean>,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val context: Context
) : () -> Unit {

    override fun invoke() {
        runClipboardAction(
            clipboardManager, errorState, fileState, retryState,
            focusManager, keyboardController, context
        )
    }
}
