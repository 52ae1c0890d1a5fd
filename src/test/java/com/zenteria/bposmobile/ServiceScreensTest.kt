package com.zenteria.bposmobile

import android.content.Intent
import android.net.Uri
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import android.webkit.WebView
import com.zenteria.bposmobile.TestSupport.app
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipFile

/** The log, the file manager and the about page. */
@RunWith(RobolectricTestRunner::class)
class ServiceScreensTest {

    private fun file(name: String, text: String) = File(app.filesDir, name).apply { writeText(text) }

    @Test
    fun logShowsTraceByDefaultAndShowsAndCleansLog() {
        file("TRACE.TXT", "trace line")
        file("LOG", "log line")
        val controller = Robolectric.buildActivity(LogActivity::class.java).setup()
        val log = controller.get()
        val text = log.findViewById<TextView>(R.id.logTextView)
        assertEquals("trace line", text.text.toString())
        shadowOf(log).clickMenuItem(R.id.action_show_log)
        assertEquals("log line", text.text.toString())
        assertEquals("LOG", log.title)
        shadowOf(log).clickMenuItem(R.id.action_clean_log)
        assertEquals(0L, File(app.filesDir, "LOG").length())
        shadowOf(log).clickMenuItem(R.id.action_clean_trace)
        shadowOf(log).clickMenuItem(R.id.action_show_trace)
        assertEquals("", text.text.toString())

        file("LOG", "after a turn")
        val turned = controller.recreate().get()
        shadowOf(turned).clickMenuItem(R.id.action_show_log)
        assertEquals("after a turn", turned.findViewById<TextView>(R.id.logTextView).text.toString())
    }

    @Test
    fun fileManagerMailsAndDeletesCheckedFiles() {
        file("LOG", "a")
        file("STATE", "b")
        val files = Robolectric.buildActivity(FileManagerActivity::class.java).setup().get()
        val list = files.findViewById<ListView>(R.id.fileList)
        assertEquals(setOf("LOG", "STATE"), (0 until list.adapter.count).map { list.adapter.getItem(it) }.toSet())

        files.findViewById<CheckBox>(R.id.selectAllCheckBox).performClick()
        assertEquals(2, list.checkedItemCount)
        shadowOf(files).clickMenuItem(R.id.action_email)
        val mail = shadowOf(files).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf(app.getString(R.string.company_email)), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        val zip = File(mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!)
        assertEquals(setOf("LOG", "STATE"), ZipFile(zip).use { z -> z.entries().toList().map { it.name }.toSet() })

        list.setItemChecked(0, false)
        val kept = list.adapter.getItem(0)
        TestSupport.click(files, R.id.deleteButton)
        TestSupport.confirmDialog()
        assertEquals(listOf(kept), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        assertFalse(File(app.filesDir, if (kept == "LOG") "STATE" else "LOG").exists())
    }

    @Test
    fun aboutShowsServiceInfoAndMailsTheCompany() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val page = shadowOf(about.findViewById<WebView>(R.id.aboutWebView)).lastLoadData.data
        assertTrue(page, page.contains("BPOSmobile: 1.0 (59)"))
        shadowOf(about).clickMenuItem(R.id.action_email)
        val mail = shadowOf(about).nextStartedActivity
        assertArrayEquals(arrayOf(app.getString(R.string.company_email)), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
    }
}
