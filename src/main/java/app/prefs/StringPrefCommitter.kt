/*
 * A suspendable action that, when invoked, hands key and value to store.writeString.
 */
package app.prefs

import kotlinx.coroutines.CoroutineScope

class StringPrefCommitter(
    val store: PrefStore,
    val key: String,
    val value: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        store.writeString(key, value)
    }
}
