/*
 * Renders the paste and resolve buttons of the link-download screen as one row inside a lazy list
 * item. All screen state comes in as MutableState holders owned by the caller, so each click
 * writes straight into shared state. Paste fills the input through ClipboardActionLambda and then
 * resets the local file and error. Resolve hands every holder and the caller's coroutine scope to
 * doResolve. busy is a plain Boolean fixed at construction, so a change to it shows only in a new
 * instance, while input is read during composition and so keeps the resolve button's enabled state
 * in step with edits.
 */
package com.fenrivia.app.ui.link

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp

import com.fenrivia.app.data.link.LinkDownloadEngine
import com.fenrivia.app.ui.theme.accent
import com.fenrivia.app.ui.theme.bgCard

import java.io.File

import kotlinx.coroutines.CoroutineScope

/**
 * Each MutableState is shared with the caller and with doResolve, so a write made here is seen
 * wherever the same holder is read.
 */
internal class LinkDownloadButtons(
    private val busy: Boolean,
    private val clipboard: ClipboardManager,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val input: MutableState<String>,
    private val resolved: MutableState<LinkDownloadEngine.ResolveResult?>,
    private val lastLocalFile: MutableState<File?>,
    private val status: MutableState<String>,
    private val error: MutableState<String?>,
    private val resolving: MutableState<Boolean>,
    private val downloading: MutableState<Boolean>,
    private val progress: MutableState<Float>,
    private val resolvedSource: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Top alignment keeps both buttons level whatever their labels.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Paste stays clickable whenever not busy, even when the input already holds text. A
            // false result sets the clipboard-empty message, and any result that is neither true
            // nor false leaves error as it was.
            Button(
                onClick = {
                    // ClipboardActionLambda pastes and clears the old resolve result; a new paste
                    // also drops the old local file, so a download can't run against a link that
                    // no longer matches the input.
                    val pasted = ClipboardActionLambda(clipboard, input, resolving, resolvedSource, resolved, status, focus, keyboard)()
                    if (pasted == true) {
                        lastLocalFile.value = null
                        // Clearing error removes any message left from an earlier empty paste or
                        // resolve.
                        error.value = null
                    } else if (pasted == false) error.value = "剪贴板为空"
                },
                modifier = Modifier.weight(1f).height(46.dp),
                enabled = !busy,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = bgCard, contentColor = accent),
            ) { Text("粘贴") }
            // Resolve needs both !busy and non-blank input, so a whitespace-only paste keeps it
            // disabled. Weight 1.2f against 1f gives it 1.2/2.2, about 55%, of the width left
            // after the 10dp gap. Its label comes from ResolveButtonContent, which is given the
            // resolving holder.
            Button(
                onClick = {
                    doResolve(
                        scope = scope,
                        focus = focus,
                        keyboard = keyboard,
                        input = input,
                        error = error,
                        resolving = resolving,
                        downloading = downloading,
                        progress = progress,
                        resolved = resolved,
                        lastLocalFile = lastLocalFile,
                        status = status,
                        resolvedSource = resolvedSource,
                    )
                },
                modifier = Modifier.weight(1.2f).height(46.dp),
                enabled = !busy && input.value.isNotBlank(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = bgCard, contentColor = accent),
            ) { ResolveButtonContent(resolving).invoke(this) }
        }
    }
}
