package app.prefs

/**
 * This is a suspend function value, so it only runs inside a coroutine.
 */
class BooleanPrefWriter(
    val key: String,
    val store: PrefStore,
    val value: Boolean
) : suspend (D1.v_2) -> Unit {
    override suspend fun invoke(scope: D1.v_2) {
        val prefKey = Q.d_2<Boolean>(key)
        store.context.dataStore.j(Q.h_2({ it[prefKey] = value }, null))
    }
}
