// Stand-in for androidx.activity.compose's result launcher (not served here). A launch goes through
// startActivityForResult; the answer comes back through the activity's onActivityResult.
package androidx.activity.compose

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val context: Context,
    private val contract: ActivityResultContract<I, O>,
    internal val requestCode: Int,
    private val deliver: (O) -> Unit,
) {
    fun launch(input: I) {
        val activity = context as ComponentActivity
        val sync = contract.getSynchronousResult(context, input)
        // Here a synchronous result is delivered at once, inside launch; the real
        // ComponentActivity registry posts it to the main looper instead.
        if (sync != null) return deliver(sync.value)
        @Suppress("DEPRECATION")
        activity.startActivityForResult(contract.createIntent(context, input), requestCode)
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val context = LocalContext.current
    val activity = context as ComponentActivity
    val currentOnResult = rememberUpdatedState(onResult)
    val launcher = remember(contract) {
        // Request codes count up from 0x100 per activity, whereas the real registry picks them at
        // random.
        ManagedActivityResultLauncher(context, contract, activity.nextRequestCode++) { currentOnResult.value(it) }
    }
    DisposableEffect(launcher) {
        activity.resultCallbacks[launcher.requestCode] = { code, data ->
            currentOnResult.value(contract.parseResult(code, data))
        }
        onDispose { activity.resultCallbacks.remove(launcher.requestCode) }
    }
    return launcher
}
