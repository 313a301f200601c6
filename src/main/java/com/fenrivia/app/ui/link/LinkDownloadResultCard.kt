/*
 * Shows a summary card for a resolved link inside a lazy list item: a heading, the result's title,
 * its extension with the extractor when one is present, and a fixed note that the media address is
 * ready but hidden. The card only reads the ResolveResult passed at construction, so a new result
 * needs a new instance. None of the text it renders includes the URL itself.
 */
package com.fenrivia.app.ui.link

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenrivia.app.data.link.LinkDownloadEngine
import com.fenrivia.app.ui.theme.accent
import com.fenrivia.app.ui.theme.bgCard
import com.fenrivia.app.ui.theme.textMuted

internal class LinkDownloadResultCard(private val result: LinkDownloadEngine.ResolveResult) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            Modifier
                .fillMaxWidth()
                .background(bgCard, RoundedCornerShape(12.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text("解析结果", color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // Long titles are capped at three lines and end in an ellipsis instead of making the
            // card taller.
            Text(
                result.title,
                modifier = Modifier.padding(top = 6.dp),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                buildString {
                    append("格式 .").append(result.ext)
                    // extractor is optional. With ext "mp4" and no extractor the line reads "格式
                    // .mp4"; when an extractor is present, " · " and its value are appended after
                    // the extension.
                    if (result.extractor != null) append(" · ").append(result.extractor)
                },
                modifier = Modifier.padding(top = 4.dp),
                color = textMuted,
                fontSize = 11.sp,
            )
            Text(
                "媒体地址已就绪（已隐藏完整 URL）",
                modifier = Modifier.padding(top = 2.dp),
                color = textMuted,
                fontSize = 11.sp,
            )
        }
    }
}
