/*
 * Renders the multi-line link text field inside a lazy list and connects its two callbacks to
 * state owned elsewhere. Every value it touches lives in MutableState holders passed into the
 * constructor, so the class only reads and writes them and keeps nothing of its own. Typing
 * updates input and, when a resolve result exists, clears both resolved and lastLocalFile. The
 * Done key hands the scope, focus, keyboard and all nine state holders to doResolve, which does
 * the actual resolving.
 */
package com.fenrivia.app.ui.link

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.fenrivia.app.data.link.LinkDownloadEngine
import com.fenrivia.app.ui.theme.Accent
import com.fenrivia.app.ui.theme.BgCard
import java.io.File
import kotlinx.coroutines.CoroutineScope

// List item holding the link input field; "Done" on the keyboard starts resolving the link.
internal class LinkInputItem(
    val focus: FocusManager,
    val keyboard: SoftwareKeyboardController?,
    val scope: CoroutineScope,
    val input: MutableState<String>,
    val error: MutableState<String?>,
    val resolving: MutableState<Boolean>,
    val downloading: MutableState<Boolean>,
    val progress: MutableState<Float>,
    val resolved: MutableState<LinkDownloadEngine.ResolveResult?>,
    val lastLocalFile: MutableState<File?>,
    val status: MutableState<String>,
    val resolvedSource: MutableState<String?>,
) {

    /**
     * itemScope is not read in the body; the field renders the same whatever the list item scope.
     */
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // The Uri keyboard with ImeAction.Done makes the action key fire onDone. The field starts
        // three lines tall and grows to five. onValueChange is remembered without keys, so one
        // lambda is kept across recompositions.
        OutlinedTextField(
            value = inputValue(input),
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                cursorColor = Accent,
                focusedBorderColor = Accent,
                unfocusedBorderColor = BgCard,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = remember<KeyboardActionScope.() -> Unit>(focus, keyboard, scope) {
                    {
                        // This lambda is rebuilt only when focus, keyboard or scope changes. The
                        // state holders are not keys, but their values are read when Done fires,
                        // so doResolve sees the current input.
                        doResolve(
                            scope, focus, keyboard, input, error, resolving, downloading, progress,
                            resolved, lastLocalFile, status, resolvedSource,
                        )
                    }
                },
            ),
            onValueChange = remember {
                { text: String ->
                    setInputValue(input, text)
                    // Editing the link invalidates the previous resolve result and local file.
                    if (resolvedValue(resolved) != null) {
                        // Guarded by the null check, so ordinary typing with nothing resolved
                        // writes no extra state.
                        setResolvedValue(resolved, null)
                        // lastLocalFile is cleared with resolved, so no file stays tied to text
                        // that has since changed.
                        setLastLocalFile(lastLocalFile, null)
                    }
                }
            },
            placeholder = { LinkInputPlaceholder() },
            maxLines = 5,
            minLines = 3,
        )
    }
}
