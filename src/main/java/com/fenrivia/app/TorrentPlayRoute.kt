/*
 * Hosts the torrent playback screen as a navigation destination. Its only action is back, which
 * pops the current entry off the shared controller's stack.
 */
package com.fenrivia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenrivia.app.ui.torrent.TorrentPlayScreen

class TorrentPlayRoute(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        TorrentPlayScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
