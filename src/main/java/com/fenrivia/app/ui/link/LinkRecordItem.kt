/*
 * Builds one lazy-list row for the record at the given index. Its play, save-to-gallery and delete
 * buttons are wired to action objects, which share the caller's player, scope and state holders.
 */
package com.fenrivia.app.ui.link

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource

import com.fenrivia.app.data.link.LinkDownloadRecord

import java.io.File

import kotlinx.coroutines.CoroutineScope

@OptIn(UnstableApi::class)
@Composable
internal fun LazyItemScope.LinkRecordItem(
    items: List<LinkDownloadRecord>,
    player: ExoPlayer,
    mediaFactory: ProgressiveMediaSource.Factory,
    scope: CoroutineScope,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    error: MutableState<String?>,
    playFile: MutableState<File?>,
    status: MutableState<String>,
    pendingGalleryFile: MutableState<File?>,
    index: Int,
) {
    // Throws if index is outside items; the row reads no other entry.
    val record = items[index]
    // The three actions are created again on each recomposition. Each one captures this record, so
    // a button acts on its own row's entry.
    LinkRecordRow(
        record = record,
        onPlay = PlayClickAction(record, player, mediaFactory, error, playFile, status),
        onSaveGallery = SaveToGalleryAction(record, scope, context, permissionLauncher, error, status, pendingGalleryFile),
        onDelete = RemoveRecordAction(record),
    )
}
