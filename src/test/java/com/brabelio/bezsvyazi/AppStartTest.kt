/*
 * Checks under Robolectric that the package's launch intent names MainActivity, and that the
 * screen built from that intent through setup() shows its check button and bottom navigation.
 */
package com.brabelio.bezsvyazi

import android.content.Intent
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherActivityShowsCheckButtonAndNavigation() {
        val context = RuntimeEnvironment.getApplication()
        // The non-null assertion fails the test when the manifest declares no launcher entry.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.jammingButton).visibility)
        assertTrue(activity.findViewById<View>(R.id.bottomNavigation).isShown)
    }
}
