/*
 * Turns the paste action into a no-argument function object that captures the clipboard, the link
 * input, the resolve-related states, focus and keyboard control.
 */
package com.fenrivia.app.ui.link

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.fenrivia.app.data.link.LinkDownloadEngine

class ClipboardActionLambda(
    @JvmField val clipboard: ClipboardManager,
    @JvmField val input: MutableState<String>,
    @JvmField val resolving: MutableState<Boolean>,
    @JvmField val resolvedSource: MutableState<String?>,
    @JvmField val resolved: MutableState<LinkDownloadEngine.ResolveResult?>,
    @JvmField val status: MutableState<String>,
    @JvmField val focus: FocusManager,
    @JvmField val keyboard: SoftwareKeyboardController?,
) : () -> Any? {

    /**
     * keyboard may be null and is passed on as is, so onPasteClick alone decides how a missing
     * controller is handled.
     */
    override fun invoke(): Any? =
        onPasteClick(clipboard, input, resolving, resolvedSource, resolved, status, focus, keyboard)
}
