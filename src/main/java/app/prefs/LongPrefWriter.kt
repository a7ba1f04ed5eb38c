/*
 * A suspendable action that, when invoked, writes the fixed long value under a long preference key
 * named key, in one DataStore edit.
 */
package app.prefs

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.CoroutineScope

class LongPrefWriter(
    val key: String,
    val store: PrefStore,
    val value: Long
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val prefKey = longPreferencesKey(key)
        store.context.dataStore.edit { it[prefKey] = value }
    }
}
