// Stand-in for androidx.media3's progressive media source (see common/Player.kt).
package androidx.media3.exoplayer.source

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.extractor.DefaultExtractorsFactory

class ProgressiveMediaSource private constructor(val mediaItem: MediaItem) {
    class Factory(
        dataSourceFactory: DefaultDataSource.Factory,
        extractorsFactory: DefaultExtractorsFactory = DefaultExtractorsFactory(),
    ) {
        /**
         * Ignores both factories, unlike media3, which loads and extracts through them.
         */
        fun createMediaSource(mediaItem: MediaItem): ProgressiveMediaSource = ProgressiveMediaSource(mediaItem)
    }
}
