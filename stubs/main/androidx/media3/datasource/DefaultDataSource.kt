// Stand-in for androidx.media3's data sources (see common/Player.kt).
package androidx.media3.datasource

import android.content.Context

class DefaultDataSource {
    /**
     * Holds nothing; the media3 factory creates data sources.
     */
    class Factory(context: Context)
}
