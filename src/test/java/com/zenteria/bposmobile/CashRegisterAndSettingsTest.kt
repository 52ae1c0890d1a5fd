/*
 * Covers two network paths against a local StandInServer. The first is the card sync, which in
 * CASHREG mode sends a scanned card and an identifier to the cash register. The second is the
 * settings download, which fetches a terminal's config files and switches the app to BPOS mode.
 * The sync helper goes from scan to form to result screen; the settings helper walks the admin
 * menu to the preference screen and taps preferences by key. Outcomes arrive as result extras or
 * toasts, which the tests wait for when the work runs in the background.
 */
package com.zenteria.bposmobile

import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceManager
import com.zenteria.bposmobile.TestSupport.app
import com.zenteria.bposmobile.TestSupport.externalAppDir
import com.zenteria.bposmobile.TestSupport.opened
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

/** The cash register sync and the settings with the config download. */
@RunWith(RobolectricTestRunner::class)
class CashRegisterAndSettingsTest {

    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun permissions() = TestSupport.grantAll()

    private fun sync(address: String, password: String): ResultActivity {
        // The address is stored with spaces around it, and the sync must still reach the server.
        prefs.edit().putString("application_mode", "CASHREG").putString("cashreg_address", " http://$address/sync ")
            .putString("cashreg_username", "kassa").putString("cashreg_password", password).commit()
        val main = TestSupport.startMain()
        TestSupport.scan(main, "4000777")
        val form = opened(main, CashRegisterSyncActivity::class.java)
        TestSupport.type(form, R.id.identifierEditText, "12")
        TestSupport.click(form, R.id.continueButton)
        return opened(form, ResultActivity::class.java)
    }

    @Test
    fun syncPostsTheCardToTheCashRegister() {
        StandInServer("kassa", "secret").use { server ->
            val result = sync(server.address, "secret")
            assertEquals("success", result.intent.getStringExtra("operationResult"))
            assertEquals(app.getString(R.string.cashreg_sync_title), result.intent.getStringExtra("title"))
        }
    }

    @Test
    fun refusedOrMissingCashRegisterGivesTheConnectionError() {
        // The use block returns the address after closing the server, so the second sync targets a
        // port where nothing listens any more.
        val address = StandInServer("kassa", "secret").use { server ->
            val result = sync(server.address, "wrong")
            assertEquals("error", result.intent.getStringExtra("operationResult"))
            // A wrong password gives an error whose receipt begins with the connection error text.
            assertTrue(result.intent.getStringExtra("receipt")!!.startsWith(app.getString(R.string.connection_error)))
            server.address
        }
        val result = sync(address, "secret")
        assertEquals("error", result.intent.getStringExtra("operationResult"))
    }

    private fun settings(): SettingsFragment {
        val main = TestSupport.startMain()
        TestSupport.click(main, R.id.adminMenuButton)
        TestSupport.click(main, R.id.settingsButton)
        val activity = opened(main, SettingsActivity::class.java)
        return activity.fragmentManager.findFragmentById(android.R.id.content) as SettingsFragment
    }

    private fun SettingsFragment.click(key: String) {
        val screen = preferenceScreen
        // first finds the preference's row in the root adapter and throws if no key matches.
        // onItemClick then acts as a tap on that row.
        val position = (0 until screen.rootAdapter.count).first { (screen.rootAdapter.getItem(it) as Preference).key == key }
        screen.onItemClick(null, null, position, 0)
    }

    private fun awaitToast(text: Int) = TestSupport.waitFor { ShadowToast.showedToast(app.getString(text)) }

    @Test
    fun bposModeNeedsTheBposConfig() {
        val mode = settings().findPreference("application_mode") as ListPreference
        // The listener refuses BPOS with a toast until CONFIG.JSN lies in the external app folder.
        // Once the change is accepted, the file is also in the app's files folder.
        assertFalse(mode.onPreferenceChangeListener.onPreferenceChange(mode, "BPOS"))
        assertEquals(app.getString(R.string.load_bpos_config), TestSupport.lastToast())
        File(externalAppDir, "CONFIG.JSN").writeText("{}")
        assertTrue(mode.onPreferenceChangeListener.onPreferenceChange(mode, "BPOS"))
        assertTrue(File(app.filesDir, "CONFIG.JSN").exists())
    }

    @Test
    fun downloadConfigFetchesTheTerminalsFilesAndReloadsThem() {
        val folder = File(app.cacheDir, "served")
        File(System.getProperty("stubs.dir"), "server/sample").copyRecursively(folder)
        File(folder, "T-empty").mkdirs()
        val fragment = settings()
        fragment.click("downloadConfig")
        // The first tap, made before any terminal id is stored, is refused with a toast.
        assertEquals(app.getString(R.string.empty_query_code), TestSupport.lastToast())
        // an https address is fetched over TLS, whose first byte opens a handshake record
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { socket ->
            prefs.edit().putString("serverAddr", "https://127.0.0.1:${socket.localPort}").putString("terminalId", "T-100").commit()
            fragment.click("downloadConfig")
            // Accepting and then closing without an answer makes this download end in the
            // connection error toast.
            socket.accept().use { assertEquals(0x16, it.getInputStream().read()) }
        }
        awaitToast(R.string.update_connection_error)
        StandInServer("u", "p", folder).use { server ->
            prefs.edit().putString("serverAddr", "http://${server.address}").putString("terminalId", "T-empty").commit()
            fragment.click("downloadConfig")
            // A terminal whose folder on the server holds no files yields the no-files toast.
            awaitToast(R.string.update_no_files)

            prefs.edit().putString("terminalId", "T-100").commit()
            fragment.click("downloadConfig")
            // the click returns at once, and the files come in the background
            assertFalse(File(app.filesDir, "CONFIG.JSN").exists())
            // After the mode switches, the checks are: the downloaded config names T-100, the
            // receipt config is present, and no bposconfig folder is left in the external app
            // folder.
            TestSupport.waitFor { prefs.getString("application_mode", null) == "BPOS" }
            assertEquals("T-100", org.json.JSONObject(File(app.filesDir, "CONFIG.JSN").readText()).getString("terminalId"))
            assertTrue(File(app.filesDir, "RCPTCFG.JSN").exists())
            assertEquals("BPOS", prefs.getString("application_mode", null))
            assertFalse(File(externalAppDir, "bposconfig").exists())
        }
    }
}
