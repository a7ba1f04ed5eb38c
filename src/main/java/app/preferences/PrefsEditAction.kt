/*
 * Runs block on the receiver, casts its result to MutablePreferences, and sets that result's
 * frozen flag.
 */
package app.preferences

import java.util.concurrent.atomic.AtomicBoolean

suspend fun MutablePreferences.PrefsEditAction(block: suspend (MutablePreferences) -> Any?): MutablePreferences {
  return (block(this) as MutablePreferences).also {
    // 变换完成后标记为已冻结
    (it.frozen.delegate as AtomicBoolean).set(true)
  }
}
