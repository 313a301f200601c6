/*
 * Draws the inner content of the resolve button: a search icon, a 6 dp gap and a label. The label
 * text comes from isResolving(resolving), so it shows the in-progress wording while resolving
 * holds true and the plain action wording otherwise.
 */
package com.fenrivia.app.ui.link

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ResolveButtonContent(val resolving: MutableState<Boolean>) {

    @Composable
    fun invoke(rowScope: RowScope) {
        // No content description is given; the Text beside the icon carries the label.
        Icon(Icons.Default.Search, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(
            if (isResolving(resolving)) "解析中…" else "解析",
            fontWeight = FontWeight.SemiBold,
        )
    }
}
