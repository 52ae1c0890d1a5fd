package com.zenteria.bposmobile

import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.zenteria.bposmobile.TestSupport.app
import com.zenteria.bposmobile.TestSupport.click
import com.zenteria.bposmobile.TestSupport.lastToast
import com.zenteria.bposmobile.TestSupport.opened
import com.zenteria.bposmobile.TestSupport.openedController
import com.zenteria.bposmobile.TestSupport.type
import com.zenteria.bposmobile.TestSupport.withAdapter
import com.zenteria.bposmobile.services.ApiService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipFile

/** The result screen, the report and what runs after every operation. */
@RunWith(RobolectricTestRunner::class)
class ResultAndReportTest {

    private lateinit var main: MainActivity

    @Before
    fun bposMode() {
        TestSupport.grantAll()
        TestSupport.provideConfigs("""{"application_mode":"BPOS","email":"shop@example.com"}""")
        main = TestSupport.startMain()
    }

    private fun earnThroughTheMenu(card: String): ResultActivity {
        TestSupport.scan(main, card)
        val bpos = opened(main, BPOSActivity::class.java)
        click(bpos, R.id.operation_button_earn)
        type(bpos, R.id.amountEditText, "10000")
        click(bpos, R.id.continueButton)
        return opened(bpos, ResultActivity::class.java)
    }

    private fun mailFrom(result: ResultActivity): Intent {
        shadowOf(result).clickMenuItem(R.id.action_email)
        return shadowOf(result).nextStartedActivity.also { assertEquals(Intent.ACTION_SEND, it.action) }
    }

    @Test
    fun successMailsTheReceiptToTheShop() {
        val result = earnThroughTheMenu("1001")
        assertEquals(View.GONE, result.findViewById<View>(R.id.return_to_kassa_btn).visibility)
        assertEquals(result.getString(R.string.operation_success), result.findViewById<TextView>(R.id.operationResult).text)
        val mail = mailFrom(result)
        assertArrayEquals(arrayOf("shop@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Карта: 1001"))
        assertNull(mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun errorMailsTheCompanyWithTheZippedFiles() {
        TestSupport.scan(main, "1002")
        val bpos = opened(main, BPOSActivity::class.java)
        click(bpos, R.id.operation_button_balance)
        val result = opened(bpos, ResultActivity::class.java)
        val mail = mailFrom(result)
        assertArrayEquals(arrayOf(result.getString(R.string.company_email)), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        val zip = File(mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!)
        val names = ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
        assertTrue(names.toString(), names.containsAll(listOf("TRACE.TXT", "STATE", "LOG")))
    }

    @Test
    fun responsePackageShowsTheReturnButton() {
        val intent = Intent(app, ResultActivity::class.java)
            .putExtra("title", "t").putExtra("receipt", "r").putExtra("operationResult", "success")
            .putExtra(ApiService.RESPONSE_PACKAGE, "com.example.kassa.RETURN")
        val result = Robolectric.buildActivity(ResultActivity::class.java, intent).setup().get()
        val back = result.findViewById<View>(R.id.return_to_kassa_btn)
        assertEquals(View.VISIBLE, back.visibility)
        back.performClick()
        assertEquals("com.example.kassa.RETURN", shadowOf(result).nextStartedActivity.action)
        val restart = shadowOf(result).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun operationsAreSentOfflineAndDumped() {
        earnThroughTheMenu("1003")
        TestSupport.awaitOfflineSend()
        assertTrue(Regex("offline sent [1-9]").containsMatchIn(File(app.filesDir, "LOG").readText()))
        TestSupport.waitFor { File(TestSupport.externalAppDir, "dump/JOURNAL").exists() }
    }

    /** Runs the report form from the main menu and returns what it started: the result screen or nothing. */
    private fun runReport(type: Int, begin: String? = null): Intent? {
        withAdapter { processPayment("1004", 10000, false, BPOSAdapter.NO_CATEGORY) }
        main.findViewById<View>(R.id.reportButton).performClick()
        val controller = openedController(main, ReportActivity::class.java)
        val report = controller.get()
        report.findViewById<Spinner>(R.id.reportTypeSpinner).setSelection(type)
        begin?.let { report.findViewById<TextView>(R.id.beginDate).text = it }
        click(report, R.id.continueButton)
        val started = if (begin == null) TestSupport.awaitStarted(report) else shadowOf(report).nextStartedActivity
        controller.pause()
        return started
    }

    @Test
    fun summaryAndDetailedReportsReachTheResultScreen() {
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.reportButton).visibility)
        val summary = runReport(0)!!
        assertEquals(ResultActivity::class.java.name, summary.component?.className)
        assertTrue(summary.getStringExtra("receipt"), summary.getStringExtra("receipt")!!.contains("Начисление: 1"))
        val detailed = runReport(1)!!.getStringExtra("receipt")!!
        assertTrue(detailed, detailed.contains("Детальный отчёт") && detailed.contains("1004"))
    }

    @Test
    fun reportBeginningAfterItsEndIsRefused() {
        assertNull(runReport(0, "2999-01-01"))
        assertEquals(app.getString(R.string.report_wrong_dates), lastToast())
    }
}
