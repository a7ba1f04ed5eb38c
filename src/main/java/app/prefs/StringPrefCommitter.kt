package app.prefs

/**
 * Each invocation forwards the same key and value to store.writeString.
 */
class StringPrefCommitter(
    val store: PrefStore,
    val key: String,
    val value: String
) : suspend (D1.v_2) -> Unit {
    override suspend fun invoke(scope: D1.v_2) {
        store.writeString(key, value)
    }
}
