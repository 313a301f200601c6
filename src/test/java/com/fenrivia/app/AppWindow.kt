package com.fenrivia.app

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: MainActivity under Robolectric, its content in a phone-sized window,
 * with the stand-in catalog server, until the window is closed. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppWindow {
    @Test
    fun start() {
        System.setProperty("java.awt.headless", "false")
        startCatalogServer()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        application(exitProcessOnExit = false) {
            Window(::exitApplication, rememberWindowState(width = 400.dp, height = 800.dp), title = "FenriVia") {
                activity.Content()
            }
        }
    }
}
