/*
 * Draws a poster card: a rounded placeholder box with an optional remark in its lower-left corner,
 * and the film name below it.
 */
package com.fenrivia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenrivia.app.data.dto.FilmCard
import com.fenrivia.app.ui.theme.BgCard
import com.fenrivia.app.ui.theme.TextSecondary

@Composable
fun FilmPosterCard(
    film: FilmCard,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    width: Int = 120,
    isDead: Boolean = false,
) {
    Column(
        modifier
            .width(width.dp)
            .alpha(if (isDead) 0.45f else 1f)
            .clickable(onClick = onClick)
            .padding(4.dp)
    ) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(0.7f).background(BgCard, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.BottomStart,
        ) {
            // A dead film shows 无法播放 in light red even when film.remark is empty. For a live film,
            // an empty remark draws no label.
            val remark = if (isDead) "无法播放" else film.remark
            if (remark.isNotEmpty()) {
                Text(
                    remark,
                    modifier = Modifier.padding(6.dp),
                    color = if (isDead) Color(0xFFFF8A80) else TextSecondary,
                    fontSize = 11.sp,
                )
            }
        }
        Text(film.name, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
