package com.fenrivia.app.ui.downloads

/**
 * Lambda that always returns null; the loose-file list uses it as its content type, so those rows
 * share a single type.
 */
object DefaultFileContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every row gives all loose-file rows one shared content type, so they can
     * reuse each other's slots.
     */
    override fun invoke(item: Any?): Nothing? = null
}
