/*
 * Links each action on the personal "mine" screen to a destination. Clicks on history, favorites,
 * torrent, downloads and link download each push the matching fixed route onto the shared
 * controller.
 */
package com.fenrivia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenrivia.app.nav.Routes
import com.fenrivia.app.ui.mine.MineScreen

class MineRoute(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // None of these routes take arguments, so each one uses its plain route string instead of
        // a create call.
        MineScreen(
            onHistoryClick = { navController.navigate(Routes.History.route) },
            onFavoritesClick = { navController.navigate(Routes.Favorites.route) },
            onTorrentClick = { navController.navigate(Routes.Torrent.route) },
            onDownloadsClick = { navController.navigate(Routes.Downloads.route) },
            onLinkDownloadClick = { navController.navigate(Routes.LinkDownload.route) }
        )
    }
}
