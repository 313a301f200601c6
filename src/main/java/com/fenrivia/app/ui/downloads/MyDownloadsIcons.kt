/*
 * Provides two composable lambdas that draw Material icons, so callers can pass them directly into
 * slots typed as @Composable () -> Unit.
 */
package com.fenrivia.app.ui.downloads

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Shared icon content used by the downloads screen.
object MyDownloadsIcons {
    /**
     * The auto-mirrored arrow flips horizontally in right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "\u8fd4\u56de")
    }

    /**
     * The explicit tint replaces the default content color, so this icon keeps the same color on
     * any surface.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = "\u5220\u9664",
            tint = Color(0xFFFF8A80)
        )
    }
}
