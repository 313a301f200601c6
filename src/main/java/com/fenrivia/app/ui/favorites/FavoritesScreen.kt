package com.fenrivia.app.ui.favorites

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Shared composable lambda for the back arrow; the auto-mirrored icon flips to point the other way
 * under right-to-left layouts.
 */
internal val backIcon = @Composable {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回"
    )
}
