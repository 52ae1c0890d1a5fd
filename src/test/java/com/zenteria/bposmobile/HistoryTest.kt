/*
 * Runs HISTORY mode from end to end. A scanned card is named on SaveHistoryActivity and stored,
 * HistoryActivity lists it, and HistoryDetailActivity shows it with a QR code. The row's delete
 * button removes it after a confirmation. The list loads in the background, so checks first wait
 * for the adapter's count, while row counts are read straight from the content provider.
 */
package com.zenteria.bposmobile

import android.graphics.drawable.BitmapDrawable
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.zenteria.bposmobile.TestSupport.app
import com.zenteria.bposmobile.TestSupport.click
import com.zenteria.bposmobile.TestSupport.lastToast
import com.zenteria.bposmobile.TestSupport.opened
import com.zenteria.bposmobile.TestSupport.type
import com.zenteria.bposmobile.data.HistoryContract.HistoryEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Saving a scanned card, the history list, its delete and the card's QR code. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {

    @Before
    fun historyMode() {
        TestSupport.grantAll()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("application_mode", "HISTORY").commit()
    }

    private fun saveScanned(card: String, name: String): SaveHistoryActivity {
        val main = TestSupport.startMain()
        TestSupport.scan(main, card)
        val save = opened(main, SaveHistoryActivity::class.java)
        // The save form shows the scanned number before anything is typed.
        assertEquals(card, save.findViewById<TextView>(R.id.cardNumber).text.toString())
        type(save, R.id.identifierEditText, name)
        click(save, R.id.addButton)
        return save
    }

    private fun rows() = app.contentResolver.query(HistoryEntry.CONTENT_URI, null, null, null, null)!!.use { it.count }

    private fun ListView.loaded(count: Int) = TestSupport.waitFor { adapter.count == count }

    @Test
    fun savedCardIsListedOpenedAndDeleted() {
        val save = saveScanned("4000123", "Ivan")
        val history = opened(save, HistoryActivity::class.java)
        val list = history.findViewById<ListView>(R.id.historyList)
        list.loaded(1)
        // Builds the list's child views, which getChildAt needs.
        shadowOf(list).populateItems()
        val row = list.getChildAt(0)
        assertEquals("Ivan", row.findViewById<TextView>(R.id.historyItemId).text.toString())
        val date = row.findViewById<TextView>(R.id.historyItemDate).text.toString()
        // The date shows two digits, a slash, two digits, a slash, a four-digit year, and then
        // hours, minutes and seconds.
        assertTrue(date, Regex("""\d\d/\d\d/\d{4} \d\d:\d\d:\d\d""").matches(date))

        shadowOf(list).performItemClick(0)
        val detail = opened(history, HistoryDetailActivity::class.java)
        assertEquals("4000123", detail.findViewById<TextView>(R.id.encodeText).text.toString())
        assertEquals("Ivan", detail.findViewById<TextView>(R.id.identifierText).text.toString())
        val bitmap = (detail.findViewById<ImageView>(R.id.showQrCode).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // The QR bitmap is decoded with ZXing and must give back the card number exactly.
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
        assertEquals("4000123", decoded.text)

        row.findViewById<View>(R.id.delete_button).performClick()
        // The delete waits for the dialog's confirmation; only then does the list empty and the
        // row leave the database.
        TestSupport.confirmDialog()
        list.loaded(0)
        assertEquals(0, rows())
    }

    @Test
    fun emptyNameSavesTheCardNumberAndDuplicatesAreRefused() {
        val first = saveScanned("4000555", "")
        // An empty name still saves and moves on to the history list.
        assertEquals(HistoryActivity::class.java.name, TestSupport.awaitStarted(first).component?.className)
        // The row is stored with the card number as its identifier.
        app.contentResolver.query(HistoryEntry.buildHistoryIdentifier("4000555"), null, null, null, null)!!.use {
            assertEquals(1, it.count)
        }
        // A different card given that same identifier is refused with a toast, opens nothing and
        // adds no row.
        val again = saveScanned("4000777", "4000555")
        assertEquals(app.getString(R.string.duplicate_identifier), lastToast())
        assertNull(shadowOf(again).nextStartedActivity)
        assertEquals(1, rows())
    }
}
