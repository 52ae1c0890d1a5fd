/*
 * Tests the main screen's control flow. It covers where a scan leads in each application mode, the
 * permission request that holds back a BPOS scan, and scans that must open nothing. It also covers
 * the seller card button and the password-guarded admin menu with its screens. Each test sets the
 * mode in the default preferences before TestSupport starts the main screen.
 */
package com.zenteria.bposmobile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import com.zenteria.bposmobile.TestSupport.app
import com.zenteria.bposmobile.TestSupport.lastToast
import com.zenteria.bposmobile.TestSupport.opened
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The scan's dispatch by mode, the seller card and the admin menu. */
@RunWith(RobolectricTestRunner::class)
class MainMenuTest {

    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun permissions() = TestSupport.grantAll()

    private fun startIn(mode: String): MainActivity {
        prefs.edit().putString("application_mode", mode).commit()
        return TestSupport.startMain()
    }

    @Test
    fun scanResultIsDispatchedByMode() {
        // Each of these modes opens its own form, passing the scanned number in the cardNumber
        // extra.
        for ((mode, screen) in listOf("HISTORY" to SaveHistoryActivity::class.java, "CASHREG" to CashRegisterSyncActivity::class.java)) {
            val main = startIn(mode)
            TestSupport.scan(main, "4242")
            val intent = TestSupport.awaitStarted(main)
            assertEquals(screen.name, intent.component?.className)
            assertEquals("4242", intent.getStringExtra("cardNumber"))
        }
    }

    @Test
    fun bposScanWaitsForStorageAndPhonePermissions() {
        val needed = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        // With storage and phone permissions denied, a BPOS scan starts the system permission
        // request instead of the card menu.
        shadowOf(app).denyPermissions(*needed)
        val main = startIn("BPOS")
        TestSupport.scan(main, "8080")
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).nextStartedActivity.action)
        val request = shadowOf(main).lastRequestedPermission
        assertArrayEquals(needed, request.requestedPermissions)

        shadowOf(app).grantPermissions(*needed)
        // Answering the request as granted resumes the held scan and opens BPOSActivity with the
        // same number.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        val bpos = TestSupport.awaitStarted(main)
        assertEquals(BPOSActivity::class.java.name, bpos.component?.className)
        assertEquals("8080", bpos.getStringExtra("cardNumber"))
    }

    @Test
    fun emptyCancelledOrRefusedScansOpenNothing() {
        val main = startIn("HISTORY")
        // A scan that returns no text shows the scan error toast and opens nothing.
        TestSupport.scan(main, null)
        assertEquals(app.getString(R.string.scan_error_message), lastToast())
        assertNull(shadowOf(main).nextStartedActivity)

        main.findViewById<View>(R.id.scanButton).performClick()
        val scan = shadowOf(main).nextStartedActivityForResult.intent
        // Robolectric also records a launch for result in the plain started list, so this drops
        // the scanner's entry before the cancel is checked.
        shadowOf(main).nextStartedActivity
        shadowOf(main).receiveResult(scan, Activity.RESULT_CANCELED, Intent())
        assertNull(shadowOf(main).nextStartedActivity)

        val busy = BPOSAdapter(app, "9")
        // An adapter held open here counts as an offline send in progress. The scan button
        // therefore refuses with a toast and starts no scanner.
        busy.open()
        try {
            main.findViewById<View>(R.id.scanButton).performClick()
            assertEquals(app.getString(R.string.sending_offline_in_progress), lastToast())
            assertNull(shadowOf(main).nextStartedActivityForResult)
        } finally {
            // Closing in finally frees the adapter even when an assertion fails.
            busy.close()
        }
    }

    @Test
    fun sellerCardStoresTheCashierCode() {
        // A value of "1" for enable_cash_card shows the seller button, which is red while no
        // cashier card is stored.
        prefs.edit().putString("enable_cash_card", "1").commit()
        val main = startIn("HISTORY")
        val seller = main.findViewById<View>(R.id.sellerButton)
        assertEquals(View.VISIBLE, seller.visibility)
        assertEquals(R.drawable.red_button_style, shadowOf(seller.background).createdFromResId)

        seller.performClick()
        // The seller button's scan result becomes the cashier code. The ordinary scan that follows
        // still goes to the HISTORY form and opens nothing else.
        TestSupport.answerScan(main, "cashier-7")
        TestSupport.scan(main, "5151")
        assertEquals("cashier-7", prefs.getString("cashreg_card", null))
        assertEquals(SaveHistoryActivity::class.java.name, TestSupport.awaitStarted(main).component?.className)
        assertNull(shadowOf(main).nextStartedActivity)

        val again = TestSupport.startMain()
        // A main screen started after the code is stored shows the seller button in yellow.
        assertEquals(R.drawable.yellow_button_style, shadowOf(again.findViewById<View>(R.id.sellerButton).background).createdFromResId)
    }

    /**
     * Opens the admin menu's password dialog, enters the text and confirms; idle runs what the
     * confirmation posts.
     */
    private fun answerPassword(main: MainActivity, password: String) {
        main.findViewById<View>(R.id.adminMenuButton).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.password).setText(password)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
    }

    @Test
    fun adminMenuAsksForThePasswordWhenOneIsSet() {
        prefs.edit().putString("password", "1234").commit()
        val main = startIn("HISTORY")
        // A wrong password shows a toast, and the admin menu never appears.
        answerPassword(main, "12")
        assertEquals(app.getString(R.string.wrong_password), lastToast())
        assertNull(main.findViewById(R.id.settingsButton))

        answerPassword(main, "1234")
        assertNotNull(main.findViewById(R.id.settingsButton))
        // Back from the admin menu returns to the main menu and its scan button.
        main.onBackPressed()
        TestSupport.idle()
        assertNull(main.findViewById(R.id.settingsButton))
        assertNotNull(main.findViewById(R.id.scanButton))
    }

    @Test
    fun adminMenuOpensItsScreensAndUpReturns() {
        val main = startIn("HISTORY")
        // Without a stored password, the admin menu opens directly.
        TestSupport.click(main, R.id.adminMenuButton)
        for ((button, screen) in listOf(R.id.settingsButton to SettingsActivity::class.java,
                R.id.logButton to LogActivity::class.java, R.id.fileManagerButton to FileManagerActivity::class.java)) {
            TestSupport.click(main, button)
            assertNotNull(opened(main, screen))
        }
        // The action bar's home item leaves the admin menu for the main menu.
        shadowOf(main).clickMenuItem(android.R.id.home)
        TestSupport.idle()
        assertNull(main.findViewById(R.id.settingsButton))
        assertNotNull(main.findViewById(R.id.scanButton))
    }
}
