/*
 * Runs each preference writer once against the app's PrefStore. It then copies the store's file
 * and opens the copy with a new DataStore, checking that every value reached disk under its typed
 * key.
 */
package app.prefs

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PrefWritersTest {
    @Test
    fun eachWriterStoresItsValueReadBackByAFreshStore(): Unit = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val store = PrefStore(context)
        val scope = CoroutineScope(Dispatchers.IO)
        // Each invoke runs with an IO scope, and the file is read straight afterwards, so the test
        // needs every write to have finished by the time invoke returns.
        BooleanPrefWriter("live", store, true).invoke(scope)
        DoublePrefWriter("volume", store, 0.75).invoke(scope)
        LongPrefWriter("savedAt", store, 1_700_000_000_000L).invoke(scope)
        StringPrefCommitter(store, "tenant", "t1").invoke(scope)
        StringPrefPutter(store, "voice", "v2").invoke(scope)
        // The remover is given an empty string, and the test expects the key to be present with
        // that empty value rather than absent.
        StringPrefRemover(store, "draft", "").invoke(scope)

        // A process opens a file once, so the restarted app's store opens a copy of the same file.
        val restarted = File(context.cacheDir, "restarted.preferences_pb")
        // This is where PrefStore's file lies under filesDir. copyTo throws if the target already
        // exists.
        File(context.filesDir, "datastore/app_prefs.preferences_pb").copyTo(restarted)
        val fresh = PreferenceDataStoreFactory.create { restarted }.data.first()
        assertEquals(true, fresh[booleanPreferencesKey("live")])
        // A delta of 0.0 demands the exact stored double.
        assertEquals(0.75, fresh[doublePreferencesKey("volume")]!!, 0.0)
        assertEquals(1_700_000_000_000L, fresh[longPreferencesKey("savedAt")])
        assertEquals("t1", fresh[stringPreferencesKey("tenant")])
        assertEquals("v2", fresh[stringPreferencesKey("voice")])
        assertEquals("", fresh[stringPreferencesKey("draft")])
    }
}
