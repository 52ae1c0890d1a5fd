package com.zenteria.bposmobile

import android.os.Build
import android.preference.PreferenceManager
import android.view.View
import com.zenteria.bposmobile.TestSupport.externalAppDir
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The main menu with its first-launch defaults, and the config import. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun firstLaunchShowsMainMenuAndFillsDefaults() {
        val activity = TestSupport.startMain()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)

        assertEquals(Build.MODEL, prefs.getString("cashreg_device", null))
        assertEquals("9", prefs.getString("cashreg_card", null))
        assertEquals("HISTORY", prefs.getString("application_mode", null))
        assertEquals(59, prefs.getInt("VERSION_CODE", 0))
        for (id in listOf(R.id.scanButton, R.id.nfcButton, R.id.adminMenuButton, R.id.aboutButton, R.id.historyButton)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.reportButton).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sellerButton).visibility)
    }

    @Test
    fun startImportsTheExternalConfigs() {
        TestSupport.grantAll()
        TestSupport.provideConfigs(
            """{"application_mode":"CASHREG","password":"1","hide":["operation_button_earn"],"categories":{"1":"A","2":"B"}}""")
        File(externalAppDir, "RCPTCFG.JSN").writeText("""{"header":"Shop"}""")

        val activity = TestSupport.startMain()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)

        val config = JSONObject(File(activity.filesDir, "CONFIG.JSN").readText())
        assertEquals(activity.filesDir.path, config.getString("workingDir"))
        assertEquals("T-01", config.getString("terminalId"))
        assertTrue(File(activity.filesDir, "RCPTCFG.JSN").readText().contains("Shop"))
        assertEquals("CASHREG", prefs.getString("application_mode", null))
        assertEquals("1", prefs.getString("password", null))
        assertEquals("[\"operation_button_earn\"]", prefs.getString(AppConfig.HIDE_KEY, null))
        assertEquals("B", JSONObject(prefs.getString(AppConfig.CATEGORY_KEY, null)!!).getString("2"))
        for (name in listOf("CONFIG.JSN", "RCPTCFG.JSN", "bposconfig")) {
            assertFalse(name, File(externalAppDir, name).exists())
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.historyButton).visibility)
    }
}
