/*
 * Stores favorites and watch history in a local SQLite database and exposes them as flows. Every
 * write goes through write, which runs on the IO dispatcher and then bumps a change counter. Every
 * observe flow re-runs its query when that counter changes, so all open lists refresh after a
 * write to either table. Rows are mapped from cursors by column position.
 */
package com.fenrivia.app.data.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * One row per film: film_id is the table's primary key, so saving replaces that film's earlier
 * progress.
 */
data class WatchHistoryEntity(
    val filmId: Long,
    val playFrom: String,
    val episode: Int,
    val positionMs: Long,
    val name: String,
    val poster: String = "",
    val episodeName: String = "",
    val durationMs: Long = 0L,
    val updatedAt: Long = System.currentTimeMillis(),
)

data class FavoriteEntity(
    val filmId: Long,
    val name: String,
    val poster: String = "",
    val addedAt: Long = System.currentTimeMillis(),
)

class LocalRepository(context: Context) {
    /**
     * Schema version 1. onUpgrade does nothing, so tables are only created by onCreate on a fresh
     * database.
     */
    private val helper = object : SQLiteOpenHelper(context, "fenrivia.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE favorites (film_id INTEGER PRIMARY KEY, name TEXT NOT NULL, " +
                    "poster TEXT NOT NULL, added_at INTEGER NOT NULL)"
            )
            db.execSQL(
                "CREATE TABLE watch_history (film_id INTEGER PRIMARY KEY, play_from TEXT NOT NULL, " +
                    "episode INTEGER NOT NULL, position_ms INTEGER NOT NULL, name TEXT NOT NULL, " +
                    "poster TEXT NOT NULL, episode_name TEXT NOT NULL, duration_ms INTEGER NOT NULL, " +
                    "updated_at INTEGER NOT NULL)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    /**
     * Write counter; only its changes matter, not its value.
     */
    private val changes = MutableStateFlow(0)

    /**
     * StateFlow gives each new collector its current value, so the first read happens at once. For
     * example, a collector reads at 0, then addFavorite moves the counter to 1 and the query runs
     * again. flowOn puts the reads on the IO dispatcher.
     */
    private fun <T> observe(read: () -> T): Flow<T> = changes.map { read() }.flowOn(Dispatchers.IO)

    fun observeFavorites(): Flow<List<FavoriteEntity>> = observe {
        query("SELECT film_id, name, poster, added_at FROM favorites ORDER BY added_at DESC") {
            FavoriteEntity(it.getLong(0), it.getString(1), it.getString(2), it.getLong(3))
        }
    }

    fun observeIsFavorite(filmId: Long): Flow<Boolean> = observe {
        // Maps each match to true, so any row means the film is a favorite.
        query("SELECT 1 FROM favorites WHERE film_id = ?", filmId.toString()) { true }.isNotEmpty()
    }

    /**
     * Replaces any existing row for the same film, so adding a film again also replaces added_at.
     */
    suspend fun addFavorite(favorite: FavoriteEntity) = write {
        insertOrReplace("favorites", ContentValues().apply {
            put("film_id", favorite.filmId)
            put("name", favorite.name)
            put("poster", favorite.poster)
            put("added_at", favorite.addedAt)
        })
    }

    suspend fun removeFavorite(filmId: Long) = write {
        delete("favorites", "film_id = ?", arrayOf(filmId.toString()))
    }

    fun observeHistory(): Flow<List<WatchHistoryEntity>> = observe {
        query("SELECT $HISTORY_COLUMNS FROM watch_history ORDER BY updated_at DESC", mapper = ::history)
    }

    /**
     * A one-shot read that is not tied to the change counter; it gives null when the film has no
     * row.
     */
    suspend fun getHistory(filmId: Long): WatchHistoryEntity? = withContext(Dispatchers.IO) {
        query("SELECT $HISTORY_COLUMNS FROM watch_history WHERE film_id = ?", filmId.toString(), mapper = ::history)
            .firstOrNull()
    }

    suspend fun saveHistory(h: WatchHistoryEntity) = write {
        insertOrReplace("watch_history", ContentValues().apply {
            put("film_id", h.filmId)
            put("play_from", h.playFrom)
            put("episode", h.episode)
            put("position_ms", h.positionMs)
            put("name", h.name)
            put("poster", h.poster)
            put("episode_name", h.episodeName)
            put("duration_ms", h.durationMs)
            put("updated_at", h.updatedAt)
        })
    }

    /**
     * A null where clause deletes every row.
     */
    suspend fun clearHistory() = write { delete("watch_history", null, null) }

    private fun SQLiteDatabase.insertOrReplace(table: String, values: ContentValues) {
        insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private suspend fun write(block: SQLiteDatabase.() -> Unit) {
        withContext(Dispatchers.IO) { helper.writableDatabase.block() }
        // Bumped after the write returns, so observers re-query data that is already written.
        changes.update { it + 1 }
    }

    /**
     * Arguments bind as strings to the ? placeholders, and the cursor is closed after all rows are
     * mapped.
     */
    private fun <T> query(sql: String, vararg args: String, mapper: (Cursor) -> T): List<T> =
        helper.readableDatabase.rawQuery(sql, args).use { c ->
            buildList { while (c.moveToNext()) add(mapper(c)) }
        }

    /**
     * Column indexes follow the order of HISTORY_COLUMNS, so the two must change together.
     */
    private fun history(c: Cursor) = WatchHistoryEntity(
        c.getLong(0), c.getString(1), c.getInt(2), c.getLong(3), c.getString(4),
        c.getString(5), c.getString(6), c.getLong(7), c.getLong(8),
    )

    private companion object {
        const val HISTORY_COLUMNS =
            "film_id, play_from, episode, position_ms, name, poster, episode_name, duration_ms, updated_at"
    }
}
