/*
 * Checks once for a newer app version and, when the server offers one, shows a dialog that opens
 * its download link. A forced update cannot be dismissed, either by tapping outside or by a
 * button.
 */
package com.fenrivia.app.ui.update

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.fenrivia.app.data.repo.AppUpdateInfo
import com.fenrivia.app.data.repo.FilmRepository

@Composable
fun UpdatePrompt() {
    val context = LocalContext.current
    var info by remember { mutableStateOf<AppUpdateInfo?>(null) }
    LaunchedEffect(Unit) {
        // Compares the installed long version code with the offered one: installed 1 and offered 2
        // shows the dialog, while equal or lower codes show nothing.
        val own = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        FilmRepository.appUpdate().onSuccess { if (it.versionCode > own) info = it }
    }
    // With no offer, nothing is drawn.
    val update = info ?: return
    // Tapping update starts an ACTION_VIEW and leaves info set, so the dialog stays open.
    AlertDialog(
        onDismissRequest = { if (!update.isForce) info = null },
        title = { Text("发现新版本 ${update.versionName}") },
        text = { Text(update.changelog) },
        confirmButton = {
            TextButton(onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.resolvedDownloadUrl)))
            }) { Text("立即更新") }
        },
        dismissButton = if (update.isForce) null else {
            { TextButton(onClick = { info = null }) { Text("稍后再说") } }
        },
    )
}
