/*
 * Binds the home screen's four callbacks to navigation: a film opens its detail route, a history
 * record opens the play route at its saved position, and history opens the history list.
 */
package com.fenrivia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.fenrivia.app.nav.Routes
import com.fenrivia.app.ui.home.HomeScreen

/** 把首页四个回调接到 navController */
internal class HomeRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        HomeScreen(
            onFilm = { id -> navController.navigate(Routes.Detail.create(id)) },
            onSearch = {
                navController.navigate(Routes.Search.route) {
                    // Search is opened like a tab: popping to the start destination with saveState
                    // trims the stack but keeps the state of the popped screens.
                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                    // Single top stops a second copy of search from being stacked, and
                    // restoreState brings back state saved by an earlier switch.
                    launchSingleTop = true
                    restoreState = true
                }
            },
            onPlayHistory = { h ->
                navController.navigate(
                    Routes.Play.create(
                        filmId = h.filmId,
                        playFrom = h.playFrom,
                        episode = h.episode,
                        resumeMs = h.positionMs,
                    )
                )
            },
            onHistory = { navController.navigate(Routes.History.route) },
        )
    }
}
