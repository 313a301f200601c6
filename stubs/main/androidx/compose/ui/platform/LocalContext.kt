// Stand-in for Jetpack Compose's android-only LocalContext, which Compose's desktop artifacts lack.
// androidx.activity.ComponentActivity.Content() provides it.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
