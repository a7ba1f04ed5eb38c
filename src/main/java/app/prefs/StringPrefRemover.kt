/*
 * When invoked, passes key and value to store.writeString, writing value under key.
 */
package app.prefs

import kotlinx.coroutines.CoroutineScope

class StringPrefRemover(
    val store: PrefStore,
    val key: String,
    val value: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        store.writeString(key, value)
    }
}
