/*
 * Gives every Context the same Preferences DataStore for a single file under the app's files
 * directory, and writes string preferences through that store.
 */
package app.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File

/**
 * Cached stores keyed by absolute file path; the getter locks this map itself, so concurrent
 * callers cannot create two stores for one file.
 */
private val dataStores = HashMap<String, DataStore<Preferences>>()

/** The app's preferences DataStore: one per file, as a process may open a file only once. */
val Context.dataStore: DataStore<Preferences>
    get() = synchronized(dataStores) {
        // Going through applicationContext makes activity and service contexts resolve to the same
        // path, and so to the same cached store.
        val file = File(applicationContext.filesDir, "datastore/app_prefs.preferences_pb")
        dataStores.getOrPut(file.absolutePath) { PreferenceDataStoreFactory.create { file } }
    }

class PrefStore(val context: Context) {
    suspend fun writeString(key: String, value: String) {
        // edit suspends until the change has been written, so the caller resumes only after the
        // value is stored.
        context.dataStore.edit { it[stringPreferencesKey(key)] = value }
    }
}
