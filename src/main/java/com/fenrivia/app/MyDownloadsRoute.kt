/*
 * Shows the user's downloads as a navigation destination. Its back callback pops the current entry
 * off the shared controller's stack.
 */
package com.fenrivia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenrivia.app.ui.downloads.MyDownloadsScreen

class MyDownloadsRoute(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        MyDownloadsScreen(onBack = { navController.popBackStack() })
    }
}
