/*
 * Checks that a launch by deep link reaches the deeplink channel unchanged. The launcher intent
 * from the manifest has its action and data set to a link, and getInitialLink must return that
 * exact URI.
 */
package com.prirerel.mobile

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startedByLinkGivesItToGetInitialLink() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        // Copying the launch intent keeps its component and categories.
        val intent = Intent(launch).setAction(Intent.ACTION_VIEW).setData(Uri.parse("ailive://config?tenant=t1"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

        assertEquals("ailive://config?tenant=t1", activity.call("deeplink", "getInitialLink").value)
    }
}
