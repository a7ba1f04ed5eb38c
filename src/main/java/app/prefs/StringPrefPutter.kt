package app.prefs

/**
 * Passes key and value unchanged to store.writeString on each invocation.
 */
class StringPrefPutter(
    val store: PrefStore,
    val key: String,
    val value: String
) : suspend (D1.v_2) -> Unit {
    override suspend fun invoke(scope: D1.v_2) {
        store.writeString(key, value)
    }
}
