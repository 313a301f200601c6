/*
 * Click handler that removes one record from LinkDownloadStore by id, passing true as the second
 * argument.
 */
package com.fenrivia.app.ui.link

import com.fenrivia.app.data.link.LinkDownloadRecord
import com.fenrivia.app.data.link.LinkDownloadStore

internal class RemoveRecordAction(val rec: LinkDownloadRecord) : () -> Unit {

    override fun invoke() {
        LinkDownloadStore.remove(rec.id, true)
    }
}
