package app.prefs

/**
 * The value is fixed at construction, so every invocation uses the same value.
 */
class DoublePrefWriter(
    val key: String,
    val store: PrefStore,
    val value: Double
) : suspend (D1.v_2) -> Unit {
    override suspend fun invoke(scope: D1.v_2) {
        val prefKey = Q.d_2<Double>(key)
        store.context.dataStore.j(Q.h_2({ it[prefKey] = value }, null))
    }
}
