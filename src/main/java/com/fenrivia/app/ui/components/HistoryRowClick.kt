/*
 * Binds one watch history entry to a click callback, giving a handler that takes no arguments.
 */
package com.fenrivia.app.ui.components

import com.fenrivia.app.data.local.WatchHistoryEntity

internal class HistoryRowClick(
    private val onClick: (WatchHistoryEntity) -> Unit,
    private val item: WatchHistoryEntity,
) : Function0<Unit> {
    override fun invoke() {
        onClick(item)
    }
}
