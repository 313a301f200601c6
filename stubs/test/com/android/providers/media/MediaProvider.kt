// Stand-in for the device's media provider (com.android.providers.media, authority "media"), which
// android-all does not hold. A test or the start command registers it. It keeps its
// rows in memory and each row's bytes in a temp file: insert adds a row (its columns as given) and
// routes the row's input and output streams to that file (through Robolectric's stream registry, as
// its ParcelFileDescriptor needs java.io opened to reflection), query lists the rows of the
// collection asked (the columns projected), update merges columns.
package com.android.providers.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.BaseColumns
import org.robolectric.Shadows.shadowOf
import java.io.File

class MediaProvider : ContentProvider() {
    private class Row(val collection: Uri, val values: ContentValues, val file: File)

    private val rows = LinkedHashMap<Long, Row>()
    private var nextId = 1L
    private val dir by lazy { File(context!!.cacheDir, "media-provider").apply { mkdirs() } }

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        val row = Row(uri, ContentValues(values ?: ContentValues()), File(dir, "$id"))
        rows[id] = row
        val item = ContentUris.withAppendedId(uri, id)
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(item) { row.file.outputStream() }
        shadowOf(context!!.contentResolver).registerInputStreamSupplier(item) { row.file.inputStream() }
        return item
    }

    /**
     * Ignores selection and sort; lists every row of the collection.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        return MatrixCursor(projection).apply {
            rows.filter { it.value.collection == uri }.forEach { (id, row) -> addRow(projection!!.map { if (it == BaseColumns._ID) id else row.values.get(it) }) }
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        rows[ContentUris.parseId(uri)]!!.values.putAll(values)
        return 1
    }

    /**
     * Removes nothing, unlike the device provider, which deletes matching rows.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}
