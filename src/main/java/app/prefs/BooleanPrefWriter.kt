/*
 * A suspendable action that, when invoked, stores the fixed boolean value under a boolean
 * preference key named key, in one DataStore edit transaction.
 */
package app.prefs

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope

class BooleanPrefWriter(
    val key: String,
    val store: PrefStore,
    val value: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val prefKey = booleanPreferencesKey(key)
        store.context.dataStore.edit { it[prefKey] = value }
    }
}
