/*
 * Packages a coroutine scope, a context and three screen states into one object usable wherever a
 * (Boolean) -> Any? callback is expected.
 */
package com.fenrivia.app.ui.link

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Forwards a Boolean result, together with the captured screen state, to onBooleanResult.
class BooleanResultHandler(
    @JvmField val scope: CoroutineScope,
    @JvmField val pendingGalleryFile: MutableState<File?>,
    @JvmField val context: Context,
    @JvmField val error: MutableState<String?>,
    @JvmField val status: MutableState<String>,
) : (Boolean) -> Any? {

    /**
     * Adds no logic of its own; whatever onBooleanResult returns is handed back unchanged.
     */
    override fun invoke(result: Boolean): Any? =
        onBooleanResult(scope, pendingGalleryFile, context, error, status, result)
}
