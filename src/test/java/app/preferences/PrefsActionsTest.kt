/*
 * Checks two extension actions on DataStore Preferences. PrefsCopyAction applies its block to a
 * copy and leaves the receiver unchanged. PrefsEditAction returns what its block returns, frozen
 * so that later writes fail.
 */
package app.preferences

import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.mutablePreferencesOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PrefsActionsTest {
    private val count = intPreferencesKey("count")

    @Test
    fun copyActionEditsACopyAndLeavesTheOriginal(): Unit = runBlocking {
        val original = mutablePreferencesOf(count to 1)
        val copy = original.PrefsCopyAction { it[count] = 2 }
        assertEquals(1, original[count])
        assertEquals(2, copy[count])
    }

    @Test
    fun editActionReturnsTheBlocksResultFrozen(): Unit = runBlocking {
        val edited = mutablePreferencesOf(count to 1).PrefsEditAction { it.also { p -> p[count] = 3 } }
        assertEquals(3, edited[count])
        // A write to the returned preferences throws IllegalStateException, as it does on frozen
        // Preferences.
        assertThrows(IllegalStateException::class.java) { edited[count] = 4 }
    }
}
