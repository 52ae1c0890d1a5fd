package com.zenteria.bposmobile

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.evrilix.simplecardreader.SimpleCardReader
import com.evrilix.simplecardreader.model.EmvCard

/**
 * Reads a card number either from a bank card through EMV reader mode or from an NDEF text/plain
 * message through foreground dispatch. It returns the number as the result Intent's data.
 */
class NFCActivity : AppCompatActivity(), SimpleCardReader.SimpleCardReaderCallback, NfcAdapter.ReaderCallback {

    private val LOG_TAG = NFCActivity::class.java.simpleName

    private var nfcAdapter: NfcAdapter? = null

    private var mBankCardForm: LinearLayout? = null
    private var mBeamForm: LinearLayout? = null
    private var mButtonsForm: LinearLayout? = null
    private var mBankCardText: TextView? = null
    /**
     * Selects which NFC mode onPause turns off.
     */
    private var currentStateIsBankCard: Boolean = false

    /**
     * @param savedInstanceState If the activity is being re-initialized after
     * previously being shut down then this Bundle contains the data it most
     * recently supplied in [onSaveInstanceState].  <b><i>Note: Otherwise it is null.</i></b>
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nfc)

        mBankCardForm = findViewById(R.id.bank_card_form)
        mBeamForm = findViewById(R.id.beam_form)
        mButtonsForm = findViewById(R.id.buttons_form)

        val bankCardBtn = findViewById<Button>(R.id.bank_card_btn)
        bankCardBtn.setOnClickListener {
            currentStateIsBankCard = true
            setUpForm(true)
        }

        val beamBtn = findViewById<Button>(R.id.beam_btn)
        beamBtn.setOnClickListener {
            currentStateIsBankCard = false
            setUpForm(false)
        }

        mBankCardText = findViewById(R.id.bank_card_text)

        // Finishing from onCreate goes straight to onDestroy. So onResume and onPause, which
        // dereference nfcAdapter, run only when it is non-null.
        if (!isNfcSupported()) {
            finish()
            Toast.makeText(this, getString(R.string.hint_nfc_not_support), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // No result is set here, so the caller receives RESULT_CANCELED.
        if (!nfcAdapter!!.isEnabled) {
            Toast.makeText(this, getString(R.string.hint_nfc_not_enable), Toast.LENGTH_SHORT).show()
            finish()
        } else if (mButtonsForm?.visibility == View.GONE) {
            // A mode was picked before the pause, which turned it off: turn it on again.
            setUpForm(currentStateIsBankCard)
        }
    }

    override fun onPause() {
        super.onPause()
        // Only the mode last chosen is disabled. Exceptions are swallowed because that mode may
        // never have been enabled, for example while the chooser buttons are still shown.
        try {
            if (currentStateIsBankCard) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    nfcAdapter!!.disableReaderMode(this)
                }
            } else {
                disableForegroundDispatch(this, nfcAdapter)
            }
        } catch (ignored: Exception) {}

    }

    override fun onNewIntent(intent: Intent) {
        receiveMessageFromDevice(intent)
    }

    /**
     * A new reader is created for every discovered tag, so no state carries over between taps.
     */
    override fun onTagDiscovered(tag: Tag) {
        val emvCardReader = SimpleCardReader()
        emvCardReader.readCard(tag, this)
    }

    /**
     * When card scanning is completed successfully, this method will be called.
     * You can get the EMV card instance containing card number, expiration date, etc.
     *
     * @param card EMV card instance
     */
    override fun cardIsReadyToRead(card: EmvCard) {
        val cardNumber: String = card.cardNumber
        try {
            // In bank-card mode, dispatch may never have been enabled, so a failure here is
            // ignored and the result is still returned.
            disableForegroundDispatch(this, nfcAdapter)
        } catch (ignored: Exception) {}
        finishWithData(cardNumber)
    }

    /**
     * In case of the user moves the card too fast or locks NFC service
     * this method will be called.
     */
    override fun cardMovedTooFastOrLockedNfc() {
        // Reader mode stays enabled, so the user can tap the card again.
        if (mBankCardText != null) {
            mBankCardText!!.text = getString(R.string.try_again_text_hint)
        }
    }

    /**
     * If card cannot be read for some reason or is unsupported this method will be performed.
     */
    override fun errorReadingOrUnsupportedCard() {
        if (mBankCardText != null) {
            mBankCardText!!.text = getString(R.string.cant_read_card_text_hint)
        }
    }

    /**
     * Parses the NDEF Message from the intent and finishes with the card number
     * taken from its first record. Invoked in onNewIntent and setUpForm.
     */
    private fun receiveMessageFromDevice(intent: Intent) {
        // Other actions, such as the launch intent checked from setUpForm, are ignored. Only the
        // first record of the first message is read. Its payload bytes are decoded as UTF-8, so a
        // payload of "4000" yields "4000".
        if (NfcAdapter.ACTION_NDEF_DISCOVERED == intent.action) {
            // beam method
            val parcelables = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
            val inNdefMessage = parcelables!![0] as NdefMessage
            val inNdefRecords = inNdefMessage.records
            val ndefRecord0 = inNdefRecords[0]
            val cardNumber = String(ndefRecord0.payload, Charsets.UTF_8)

            Log.d(LOG_TAG, "cardNumber received")

            finishWithData(cardNumber)
        }
    }

    /**
     * Sends card number back to the calling activity and finishes current activity
     */
    private fun finishWithData(cardNumber: String) {
        val returnIntent = Intent()
        // Uri.parse does not validate, so the raw number is carried as-is for the caller to read
        // back from data.
        returnIntent.data = Uri.parse(cardNumber)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    private fun enableForegroundDispatch(activity: AppCompatActivity, adapter: NfcAdapter?) {
        // SINGLE_TOP delivers the dispatched tag to onNewIntent of this instance rather than
        // starting a new activity.
        val intent = Intent(activity.applicationContext, activity.javaClass)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

        val pendingIntent = PendingIntent.getActivity(activity.applicationContext, 0, intent, 0)

        // A single filter that matches NDEF_DISCOVERED with MIME text/plain. The tech list is
        // empty.
        val filters = arrayOfNulls<IntentFilter>(1)
        val techList = arrayOf<Array<String>>()

        filters[0] = IntentFilter()
        with(filters[0]) {
            this?.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED)
            this?.addCategory(Intent.CATEGORY_DEFAULT)
        }
        try {
            // This throws only for a malformed MIME string.
            filters[0]!!.addDataType(MIME_TEXT_PLAIN)
        } catch (e: IntentFilter.MalformedMimeTypeException) {
            throw RuntimeException("Check your MIME type")
        }

        adapter!!.enableForegroundDispatch(activity, pendingIntent, filters, techList)
    }

    private fun disableForegroundDispatch(activity: AppCompatActivity, adapter: NfcAdapter?) {
        adapter!!.disableForegroundDispatch(activity)
    }

    /**
     * Sets `nfcAdapter` and returns a boolean flag is NFC supported or not.
     * @return supported or not
     */
    private fun isNfcSupported(): Boolean {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        return nfcAdapter != null
    }

    /**
     * Sets layouts up depending on scanner type from second screen
     * @param isBankCard flag for bank card (true) or Beam (false)
     */
    private fun setUpForm(isBankCard: Boolean) {
        // The mode chooser is hidden once a mode is picked.
        mButtonsForm?.visibility = View.GONE
        if (isBankCard) {
            mBankCardForm?.visibility = View.VISIBLE
            mBeamForm?.visibility = View.GONE
        } else {
            mBankCardForm?.visibility = View.GONE
            mBeamForm?.visibility = View.VISIBLE
        }

        // Both click handlers set currentStateIsBankCard to the same value as isBankCard before
        // calling this method.
        if (currentStateIsBankCard) {
            // reader mode
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Polls NFC-A and NFC-B and skips the NDEF probe, so EMV cards reach
                // onTagDiscovered directly.
                nfcAdapter!!.enableReaderMode(
                        this,
                        this,
                        NfcAdapter.FLAG_READER_NFC_A or
                                NfcAdapter.FLAG_READER_NFC_B or
                                NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                        null)
            }
        } else {
            // beam mode
            enableForegroundDispatch(this, nfcAdapter)
            // Covers the case where the activity was itself launched by an NDEF dispatch.
            receiveMessageFromDevice(intent)
        }
    }

    companion object {
        const val NFC_EXTRA = "isNfc"
        private const val MIME_TEXT_PLAIN = "text/plain"
        const val NFC_REQUEST_CODE = 777
    }
}
