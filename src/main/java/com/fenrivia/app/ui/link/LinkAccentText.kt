/*
 * Shows one line of text in the theme's accent colour at 12sp, for use inside a lazy list item.
 */
package com.fenrivia.app.ui.link

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.fenrivia.app.ui.theme.accent

@Composable
internal fun LazyItemScope.LinkAccentText(text: String) {
    Text(
        text = text,
        color = accent,
        fontSize = 12.sp,
    )
}
