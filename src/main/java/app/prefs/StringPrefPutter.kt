/*
 * When invoked, passes key and value unchanged to store.writeString as a suspendable action.
 */
package app.prefs

import kotlinx.coroutines.CoroutineScope

class StringPrefPutter(
    val store: PrefStore,
    val key: String,
    val value: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        store.writeString(key, value)
    }
}
