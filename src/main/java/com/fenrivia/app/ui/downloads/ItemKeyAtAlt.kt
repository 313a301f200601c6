/*
 * Index-based key lookup over a list of files; index must be in range.
 */
package com.fenrivia.app.ui.downloads

import java.io.File

class ItemKeyAtAlt(
    private val key: (File) -> Any,
    private val items: List<File>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
