package com.fenrivia.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.android.providers.media.MediaProvider
import java.awt.FileDialog
import java.io.File
import kotlinx.coroutines.delay
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: MainActivity under Robolectric, its content in a phone-sized window,
 * with the stand-in catalog server and media provider, until the window is closed. A file dialog
 * answers each activity the app starts for a result. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppWindow {
    @Test
    fun start() {
        // AWT windows and FileDialog need a non-headless JVM. This must be set before any window
        // opens.
        System.setProperty("java.awt.headless", "false")
        startCatalogServer()
        // Registers the media provider so MediaStore queries made by the app resolve.
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shadow = shadowOf(activity)
        application(exitProcessOnExit = false) {
            Window(::exitApplication, rememberWindowState(width = 400.dp, height = 800.dp), title = "FenriVia") {
                LaunchedEffect(Unit) {
                    // Every 200 ms, checks for an activity the app started for a result and
                    // answers it.
                    while (true) {
                        delay(200)
                        val started = shadow.nextStartedActivityForResult ?: continue
                        // FileDialog is modal, so this line blocks until the user picks or
                        // cancels.
                        val dialog = FileDialog(window).apply { isVisible = true }
                        // A cancelled dialog has no file and is answered with RESULT_CANCELED and
                        // no data.
                        val picked = dialog.file?.let { Intent().setData(Uri.fromFile(File(dialog.directory, it))) }
                        shadow.receiveResult(started.intent, if (picked == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, picked)
                    }
                }
                activity.Content()
            }
        }
    }
}
