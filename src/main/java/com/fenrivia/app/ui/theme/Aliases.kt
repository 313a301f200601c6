/*
 * Lowercase names for three theme colors, holding the same values.
 */
package com.fenrivia.app.ui.theme

val accent = Accent
val bgCard = BgCard
val textMuted = TextMuted
