/*
 * Makes the film detail screen a navigation destination. It reads the film id from the back stack
 * entry and hands it to DetailScreen, then turns the screen's back, play and related-film
 * callbacks into pop or navigate calls on the shared controller.
 */
package com.fenrivia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenrivia.app.nav.Routes
import com.fenrivia.app.ui.detail.DetailScreen

class DetailRoute(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // When the entry carries no arguments bundle, id 0 is passed on.
        val filmId = entry.arguments?.getLong("filmId") ?: 0L
        DetailScreen(
            filmId = filmId,
            onBack = { navController.popBackStack() },
            onPlay = { filmId, from, epIdx ->
                navController.navigate(Routes.Play.create(filmId, from, epIdx))
            },
            onNavigateToDetail = { id ->
                navController.navigate(Routes.Detail.create(id))
            }
        )
    }
}
