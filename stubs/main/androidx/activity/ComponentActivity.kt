// Stand-in for androidx.activity (an AAR that is not served here): an android.app.Activity that is
// also a LifecycleOwner and ViewModelStoreOwner, as the real one is. setContent keeps the
// composable; Content() shows it with the activity as context, lifecycle and view model owner.
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

open class ComponentActivity : Activity(), LifecycleOwner, ViewModelStoreOwner {
    private val registry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = registry
    override val viewModelStore: ViewModelStore = ViewModelStore()

    internal val content = mutableStateOf<(@Composable () -> Unit)?>(null)
    internal val resultCallbacks = HashMap<Int, (Int, Intent?) -> Unit>()
    internal var nextRequestCode = 0x100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        // Cleared on every destroy, unlike androidx, which keeps the store across a configuration
        // change.
        viewModelStore.clear()
        super.onDestroy()
    }

    @Deprecated("Results reach the launchers of rememberLauncherForActivityResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = resultCallbacks[requestCode]
        if (callback != null) callback(resultCode, data) else super.onActivityResult(requestCode, resultCode, data)
    }

    /** Shows what setContent was given, wherever the host renders Compose (a window or a test). */
    @Composable
    fun Content() {
        CompositionLocalProvider(
            LocalContext provides this,
            LocalLifecycleOwner provides this,
            LocalViewModelStoreOwner provides this,
        ) {
            content.value?.invoke()
        }
    }
}
