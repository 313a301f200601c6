/*
 * Binds the classify screen to navigation, so picking a film pushes that film's detail route onto
 * the back stack.
 */
package com.fenrivia.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenrivia.app.nav.Routes
import com.fenrivia.app.ui.classify.ClassifyScreen

internal class ClassifyRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        ClassifyScreen(
            onFilm = { id -> navController.navigate(Routes.Detail.create(id)) },
        )
    }
}
