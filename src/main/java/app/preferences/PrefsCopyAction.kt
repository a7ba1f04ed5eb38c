/*
 * Runs block on a new MutablePreferences built from a copy of this map.
 */
package app.preferences

suspend fun MutablePreferences.PrefsCopyAction(block: suspend (MutablePreferences) -> Unit): MutablePreferences {
  return MutablePreferences(this.asMap().toMutableMap(), false).also {
    block(it)
  }
}
