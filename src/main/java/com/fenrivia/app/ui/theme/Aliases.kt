package com.fenrivia.app.ui.theme

// Lower-case names some screens use for the same colours.
val accent = Accent
val bgCard = BgCard
val textMuted = TextMuted
