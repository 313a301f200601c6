/*
 * Activity that sets the Compose content: the app theme wraps the navigation host and, composed
 * after it, the update prompt.
 */
package com.fenrivia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.fenrivia.app.nav.AppNav
import com.fenrivia.app.ui.theme.FenriViaTheme
import com.fenrivia.app.ui.update.UpdatePrompt

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            FenriViaTheme {
                AppNav()
                UpdatePrompt()
            }
        }
    }
}
