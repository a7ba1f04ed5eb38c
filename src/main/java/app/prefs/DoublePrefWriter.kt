/*
 * A suspendable action that, when invoked, writes the fixed double value under a double preference
 * key named key, in a single DataStore edit.
 */
package app.prefs

import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope

class DoublePrefWriter(
    val key: String,
    val store: PrefStore,
    val value: Double
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val prefKey = doublePreferencesKey(key)
        store.context.dataStore.edit { it[prefKey] = value }
    }
}
