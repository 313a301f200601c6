/*
 * Binds the history screen to navigation: back pops the current destination, and choosing a
 * history record starts playback by pushing a play route built from that record.
 */
package com.fenrivia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenrivia.app.nav.Routes
import com.fenrivia.app.ui.history.HistoryScreen

internal class HistoryRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        HistoryScreen(
            onBack = { navController.popBackStack() },
            onPlay = { h ->
                navController.navigate(
                    Routes.Play.create(
                        filmId = h.filmId,
                        playFrom = h.playFrom,
                        episode = h.episode,
                        resumeMs = h.positionMs,
                    )
                )
            },
        )
    }
}
