package com.fenrivia.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Preferences DataStore that persists the playability cache.
 */
private val Context.playabilityStore: DataStore<Preferences>
        by preferencesDataStore(name = "fenrivia_playability")
