package app.prefs

/**
 * Key and value are captured at construction and reused unchanged by later invocations.
 */
class LongPrefWriter(
    val key: String,
    val store: PrefStore,
    val value: Long
) : suspend (D1.v_2) -> Unit {
    override suspend fun invoke(scope: D1.v_2) {
        val prefKey = Q.d_2<Long>(key)
        store.context.dataStore.j(Q.h_2({ it[prefKey] = value }, null))
    }
}
