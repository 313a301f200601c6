/*
 * Shows error text at 12sp inside a lazy list item, in a fixed colour given here rather than one
 * taken from the theme.
 */
package com.fenrivia.app.ui.link

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.LinkErrorText(text: String) {
    Text(
        text = text,
        color = Color(0xFFFF8A80),
        fontSize = 12.sp,
    )
}
