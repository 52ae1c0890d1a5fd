package com.zenteria.bposmobile

import android.os.Build
import android.preference.PreferenceManager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun firstLaunchShowsMainMenuAndFillsDefaults() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)

        assertEquals(Build.MODEL, prefs.getString("cashreg_device", null))
        assertEquals("9", prefs.getString("cashreg_card", null))
        assertEquals("HISTORY", prefs.getString("application_mode", null))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.scanButton).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.historyButton).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.reportButton).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sellerButton).visibility)
    }
}
