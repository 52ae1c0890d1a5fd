package com.zenteria.bposmobile

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.zenteria.bposmobile.TestSupport.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowNfcAdapter

/**
 * Plays a contactless Visa card to the IsoDep that the card reader opens: it answers each APDU
 * by its command, as a card does (PPSE, application select, GPO, one record).
 */
@Implements(IsoDep::class)
class PlayedCard : ShadowIsoDep() {
    @Implementation
    override fun transceive(command: ByteArray): ByteArray {
        if (lost) throw TagLostException("card moved away")
        val header = hex(command.copyOfRange(0, 4))
        val name = if (command.size > 5) hex(command.copyOfRange(5, 5 + command[4])) else ""
        return when {
            header == "00A40400" && name == hex("2PAY.SYS.DDF01".toByteArray()) -> ok(tlv("6F", tlv("84", name), tlv("A5",
                tlv("BF0C", tlv("61", tlv("4F", AID), tlv("87", "01"))))))
            header == "00A40400" && name == AID -> ok(tlv("6F", tlv("84", AID), tlv("A5", tlv("50", hex("VISA".toByteArray())))))
            header.startsWith("80A8") -> ok(tlv("77", tlv("82", "1800"), tlv("94", "08010100")))
            header == "00B2010C" -> ok(tlv("70", tlv("57", "${PAN}D2812201000000000F"), tlv("5A", PAN), tlv("5F24", "281231")))
            else -> bytes("6A82")
        }
    }

    companion object {
        const val PAN = "4111111111111111"
        private const val AID = "A0000000031010"
        var lost = false

        fun hex(b: ByteArray) = b.joinToString("") { "%02X".format(it) }
        fun bytes(h: String) = ByteArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        private fun tlv(tag: String, vararg value: String): String {
            val v = value.joinToString("")
            return tag + "%02X".format(v.length / 2) + v
        }
        private fun ok(h: String) = bytes(h + "9000")
    }
}

/** NFCActivity reads a bank card or an NDEF message and the main screen dispatches it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayedCard::class])
class NfcTest {

    @Before
    fun nfcOn() {
        PlayedCard.lost = false
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
    }

    private fun openNfc(main: MainActivity): ActivityController<NFCActivity> {
        main.findViewById<View>(R.id.nfcButton).performClick()
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        // As on a device, an activity finished in onCreate is not started or resumed.
        val controller = Robolectric.buildActivity(NFCActivity::class.java, intent).create()
        return if (controller.get().isFinishing) controller else controller.start().postCreate(null).resume().visible()
    }

    private fun isoDepTag(): Tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(3), arrayOf(Bundle()), 0L)

    private fun returnToMain(main: MainActivity, nfc: NFCActivity) {
        assertTrue(nfc.isFinishing)
        val request = shadowOf(main).nextStartedActivity
        shadowOf(main).receiveResult(request, shadowOf(nfc).resultCode, shadowOf(nfc).resultIntent)
    }

    @Test
    fun bankCardNumberReachesTheMainScreen() {
        val main = TestSupport.startMain()
        val controller = openNfc(main)
        val nfc = controller.get()
        TestSupport.click(nfc, R.id.bank_card_btn)
        // the user switches away and back before the card is tapped
        controller.pause().resume()
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(isoDepTag())
        assertEquals(Activity.RESULT_OK, shadowOf(nfc).resultCode)
        assertEquals(PlayedCard.PAN, shadowOf(nfc).resultIntent.dataString)
        returnToMain(main, nfc)
        val save = TestSupport.awaitStarted(main)
        assertEquals(SaveHistoryActivity::class.java.name, save.component?.className)
        assertEquals(PlayedCard.PAN, save.getStringExtra("cardNumber"))
    }

    @Test
    fun ndefTextMessageGivesItsText() {
        val main = TestSupport.startMain()
        val controller = openNfc(main)
        TestSupport.click(controller.get(), R.id.beam_btn)
        val message = NdefMessage(NdefRecord.createMime("text/plain", "7788".toByteArray()))
        controller.newIntent(Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(message)))
        assertEquals("7788", shadowOf(controller.get()).resultIntent.dataString)
    }

    @Test
    fun unreadableOrLostCardsShowTheirHints() {
        val nfc = openNfc(TestSupport.startMain()).get()
        TestSupport.click(nfc, R.id.bank_card_btn)
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(app))
        val hint = nfc.findViewById<TextView>(R.id.bank_card_text)

        adapter.dispatchTagDiscovered(ShadowNfcAdapter.createMockTag())
        assertEquals(nfc.getString(R.string.cant_read_card_text_hint), hint.text.toString())
        PlayedCard.lost = true
        adapter.dispatchTagDiscovered(isoDepTag())
        assertEquals(nfc.getString(R.string.try_again_text_hint), hint.text.toString())
        assertFalse(nfc.isFinishing)
    }

    @Test
    fun missingOrDisabledNfcEndsTheScreen() {
        val main = TestSupport.startMain()
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false)
        assertTrue(openNfc(main).get().isFinishing)
        assertEquals(app.getString(R.string.hint_nfc_not_enable), TestSupport.lastToast())
        ShadowNfcAdapter.setNfcHardwareExists(false)
        assertTrue(openNfc(main).get().isFinishing)
        assertEquals(app.getString(R.string.hint_nfc_not_support), TestSupport.lastToast())
    }
}
