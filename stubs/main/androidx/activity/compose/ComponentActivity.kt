// Stand-in for androidx.activity.compose (not served here): see androidx/activity/ComponentActivity.kt.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    // Only stored; unlike androidx, nothing is attached to a window.
    this.content.value = content
}
