package com.fenrivia.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

/**
 * Preferences DataStore that persists the playability cache.
 */
private val Context.playabilityStore: DataStore<Preferences>
        by preferencesDataStore(name = "fenrivia_playability")

private val deadKey = stringSetPreferencesKey("dead_film_ids")

/** Films whose media could not be played; known is the last set read or written. */
object PlayabilityCache {
    @Volatile
    var known: Set<Long> = emptySet()
        private set

    fun deadIds(context: Context): Flow<Set<Long>> = context.playabilityStore.data
        .map { prefs -> prefs[deadKey].orEmpty().mapNotNull { it.toLongOrNull() }.toSet() }
        .onEach { known = it }

    suspend fun markDead(context: Context, filmId: Long) = update(context) { it + filmId.toString() }

    suspend fun clearDead(context: Context, filmId: Long) = update(context) { it - filmId.toString() }

    private suspend fun update(context: Context, change: (Set<String>) -> Set<String>) {
        context.playabilityStore.edit { prefs ->
            val ids = change(prefs[deadKey].orEmpty())
            prefs[deadKey] = ids
            known = ids.mapNotNull { it.toLongOrNull() }.toSet()
        }
    }
}
