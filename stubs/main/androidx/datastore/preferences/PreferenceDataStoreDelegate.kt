// Stand-in for androidx.datastore:datastore-preferences (an Android AAR): the Context.preferencesDataStore
// delegate, over the served datastore-preferences-core. One store per name in the process, kept
// under filesDir/datastore as the real one is.
package androidx.datastore.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File
import kotlin.properties.ReadOnlyProperty

private val stores = HashMap<String, DataStore<Preferences>>()

fun preferencesDataStore(name: String): ReadOnlyProperty<Context, DataStore<Preferences>> =
    ReadOnlyProperty { thisRef, _ ->
        val file = File(thisRef.applicationContext.filesDir, "datastore/$name.preferences_pb")
        synchronized(stores) {
            // Shared per path; androidx keeps one per delegate.
            stores.getOrPut(file.absolutePath) { PreferenceDataStoreFactory.create { file } }
        }
    }
