/*
 * Runs block on a new MutablePreferences built from a copy of this map.
 */
package app.preferences

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.PrefsCopyAction(block: suspend (MutablePreferences) -> Unit): MutablePreferences {
  return this.toMutablePreferences().also {
    block(it)
  }
}
