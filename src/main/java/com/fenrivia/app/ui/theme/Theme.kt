/*
 * Defines the app's fixed palette and wraps content in a Material 3 dark color scheme built from
 * it. Background and surface share one color, cards map to surfaceVariant, and the accent serves
 * as the primary color with its own onPrimary.
 */
package com.fenrivia.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Accent = Color(0xFFFFB74D)
val BgDark = Color(0xFF121212)
val BgCard = Color(0xFF242424)
val TextPrimary = Color(0xFFF2F2F2)
val TextSecondary = Color(0xFFB0B0B0)
val TextMuted = Color(0xFF8A8A8A)

@Composable
fun FenriViaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Accent,
            onPrimary = Color(0xFF1A1000),
            background = BgDark,
            surface = BgDark,
            surfaceVariant = BgCard,
            onBackground = TextPrimary,
            onSurface = TextPrimary,
        ),
        content = content,
    )
}
