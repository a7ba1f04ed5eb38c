/*
 * Runs block on the receiver, casts its result to MutablePreferences, and returns it frozen.
 */
package app.preferences

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.PrefsEditAction(block: suspend (MutablePreferences) -> Any?): MutablePreferences {
  // 变换完成后标记为已冻结: the library freezes only through toPreferences(), which returns a
  // frozen copy of the result.
  return (block(this) as MutablePreferences).toPreferences() as MutablePreferences
}
