/*
 * Drives the bonus operations through the real screens under Robolectric. Each test reaches a card
 * on the main screen, picks an operation in BPOSActivity, fills its form and reads the
 * ResultActivity it opens, whose extras carry the outcome and the receipt text. Setup puts the app
 * in BPOS mode with one configured category and the spend button hidden. Some balances are
 * prepared beforehand through the adapter directly, so the screens start from a known state.
 * Amounts are typed in kopecks, and these tests expect 5.00 in bonuses per 100.00 paid.
 */
package com.zenteria.bposmobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.zxing.client.android.Intents
import com.zenteria.bposmobile.TestSupport.click
import com.zenteria.bposmobile.TestSupport.lastToast
import com.zenteria.bposmobile.TestSupport.opened
import com.zenteria.bposmobile.TestSupport.type
import com.zenteria.bposmobile.TestSupport.withAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

/** The card menu and each bonus operation, from the scan on the main screen. */
@RunWith(RobolectricTestRunner::class)
class BposOperationsTest {

    private lateinit var main: MainActivity

    @Before
    fun bposMode() {
        TestSupport.grantAll()
        TestSupport.provideConfigs("""{"application_mode":"BPOS","hide":["operation_button_spend"],"categories":{"5":"Продукты"}}""")
        main = TestSupport.startMain()
    }

    private fun openCard(card: String): BPOSActivity {
        // A scan is refused while the last operation's offline send runs.
        TestSupport.awaitOfflineSend()
        TestSupport.scan(main, card)
        return opened(main, BPOSActivity::class.java)
    }

    /**
     * Earns on the card through the adapter without any screen. False gives an "Начисление"
     * receipt, while BposRulesTest passes true for "Списание".
     */
    private fun earn(card: String, amount: Int) =
        withAdapter { processPayment(card, amount, false, BPOSAdapter.NO_CATEGORY) }

    /** Fills the form that [button] of the extra operations menu opens and returns the result screen. */
    private fun extraOperation(card: String, button: Int, field: Int, text: String): ResultActivity {
        val bpos = openCard(card)
        click(bpos, R.id.add_operations_button)
        click(bpos, button)
        type(bpos, field, text)
        click(bpos, R.id.continueButton)
        return opened(bpos, ResultActivity::class.java)
    }

    /** Types the amount into the open payment form, continues and returns the result screen. */
    private fun submitAmount(bpos: BPOSActivity, amount: String): ResultActivity {
        type(bpos, R.id.amountEditText, amount)
        click(bpos, R.id.continueButton)
        return opened(bpos, ResultActivity::class.java)
    }

    private fun ResultActivity.receipt() = intent.getStringExtra("receipt")!!

    private fun ResultActivity.succeeded() = intent.getStringExtra("operationResult") == "success"

    @Test
    fun cardMenuHidesConfiguredButtons() {
        // The spend button is gone because the setup config lists its id under hide, while the
        // balance button stays.
        val bpos = openCard("1111")
        assertEquals(View.GONE, bpos.findViewById<View>(R.id.operation_button_spend).visibility)
        assertEquals(View.VISIBLE, bpos.findViewById<View>(R.id.operation_button_balance).visibility)
    }

    @Test
    fun earnOnNewCardActivatesItAndShowsReceipt() {
        val bpos = openCard("2222")
        click(bpos, R.id.operation_button_earn)
        // Typed digits are read as kopecks, so 10000 shows as 100.00. Earning that on a new card
        // yields 5.00 in bonuses.
        type(bpos, R.id.amountEditText, "10000")
        assertEquals("100.00", bpos.findViewById<EditText>(R.id.amountEditText).text.toString())
        click(bpos, R.id.continueButton)
        val result = opened(bpos, ResultActivity::class.java)
        assertTrue(result.succeeded())
        assertTrue(result.receipt(), result.receipt().contains("Начисление") && result.receipt().contains("Бонусы: 5.00"))
    }

    @Test
    fun nfcCardEarnsInTheSingleCategoryPlus1000() {
        // The NFC reader is an activity for result whose returned data URI carries the card
        // number, here 3333.
        main.findViewById<View>(R.id.nfcButton).performClick()
        val nfc = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(nfc.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("3333")))
        val bpos = opened(main, BPOSActivity::class.java)
        click(bpos, R.id.operation_button_earn)
        // With only one category configured there is nothing to choose, so the spinner stays
        // invisible.
        assertEquals(View.INVISIBLE, bpos.findViewById<View>(R.id.categorySpinner).visibility)
        // A zero amount is refused with a toast and no result screen, so the same form is filled
        // again below.
        type(bpos, R.id.amountEditText, "0")
        click(bpos, R.id.continueButton)
        assertEquals(bpos.getString(R.string.amount_input_error), lastToast())
        assertTrue(submitAmount(bpos, "2000").succeeded())
        // The bill handed to the library carries category 1005, which is the one configured key 5
        // plus 1000.
        assertTrue(File(bpos.filesDir, "bill.xml").readText().contains("<category>1005</category>"))
    }

    @Test
    fun spendTakesTheChosenCategoryAndEarnWithoutCategoriesNone() {
        // Layout before the spinner's selection notice, as on a device.
        ShadowChoreographer.setFrameDelay(Duration.ZERO)
        earn("1313", 10000)
        val prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.app)
        // The new categories and the empty hide list are read when the card menu opens. They
        // therefore act on the next openCard without restarting the main screen.
        prefs.edit().putString("categories", """{"1":"A","2":"B"}""").putString("hide", "[]").commit()
        val bpos = openCard("1313")
        click(bpos, R.id.operation_button_spend)
        val spinner = bpos.findViewById<Spinner>(R.id.categorySpinner)
        assertEquals(View.VISIBLE, spinner.visibility)
        // Position 1 is the second entry, key "2". The idle lets the selection notice reach the
        // activity before the amount is sent.
        spinner.setSelection(1, false)
        TestSupport.idle()
        val spent = submitAmount(bpos, "100")
        // 100 typed is 1.00, so the 5.00 earned drops to 4.00. The bill carries the chosen key 2
        // as it stands, without the 1000 added in the single-category earn.
        assertTrue(spent.receipt(), spent.receipt().contains("Списание") && spent.receipt().contains("Баланс: 4.00"))
        assertTrue(File(bpos.filesDir, "bill.xml").readText().contains("<category>2</category>"))

        // With no categories at all, the earn form hides the spinner and the bill has no category
        // element.
        prefs.edit().remove("categories").commit()
        val again = openCard("1313")
        click(again, R.id.operation_button_earn)
        assertEquals(View.INVISIBLE, again.findViewById<View>(R.id.categorySpinner).visibility)
        assertTrue(submitAmount(again, "100").succeeded())
        assertFalse(File(bpos.filesDir, "bill.xml").readText().contains("category"))
    }

    @Test
    fun balanceOfUnknownCardShowsTheLibraryError() {
        // No earn or activation ran on 4444, so the balance query fails and the receipt extra
        // holds the library's error text.
        val bpos = openCard("4444")
        click(bpos, R.id.operation_button_balance)
        val result = opened(bpos, ResultActivity::class.java)
        assertEquals("error", result.intent.getStringExtra("operationResult"))
        assertTrue(result.receipt(), result.receipt().contains("карта не найдена"))
    }

    @Test
    fun giftCardActivatesWithItsAmount() {
        // 5000 typed is 50.00, which becomes the new gift card's balance.
        val result = extraOperation("5555", R.id.operation_button_gift_card, R.id.amountEditText, "5000")
        assertTrue(result.succeeded())
        assertTrue(result.receipt(), result.receipt().contains("Баланс: 50.00"))
    }

    @Test
    fun referFriendNeedsTheScannedReferrerCard() {
        // The referrer card 6000 is activated first through the adapter, so it exists before the
        // friend's operation names it.
        withAdapter { processActivation("6000", BPOSAdapter.GIFT_CARD, 100, "GLOBAL", null) }
        val bpos = openCard("6001")
        click(bpos, R.id.add_operations_button)
        click(bpos, R.id.operation_button_refer_friend)
        type(bpos, R.id.amountEditText, "10000")
        click(bpos, R.id.continueButton)
        assertEquals(bpos.getString(R.string.referrer_card_input_error), lastToast())

        // A cancelled scan must leave the form as it is; only the second, successful scan fills
        // the referrer field.
        click(bpos, R.id.scanReferrerCard)
        // backing out of the scanner returns no data
        shadowOf(bpos).receiveResult(shadowOf(bpos).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        click(bpos, R.id.scanReferrerCard)
        val scan = shadowOf(bpos).nextStartedActivityForResult.intent
        shadowOf(bpos).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "6000"))
        assertEquals("6000", bpos.findViewById<TextView>(R.id.referrerCardNumber).text.toString())
        click(bpos, R.id.continueButton)
        assertTrue(opened(bpos, ResultActivity::class.java).succeeded())
        // The referrer's own balance, read back through the adapter, is expected at 6.00 after the
        // friend's 100.00 purchase.
        val referrer = withAdapter { processBalance("6000"); receipt!! }
        assertTrue(referrer, referrer.contains("Баланс: 6.00"))
    }

    @Test
    fun depositAddsToTheBalance() {
        earn("7777", 10000)
        // 1000 typed is 10.00, added to the 5.00 earned, giving 15.00.
        val result = extraOperation("7777", R.id.operation_button_deposit, R.id.amountEditText, "1000")
        assertTrue(result.receipt(), result.receipt().contains("Баланс: 15.00"))
    }

    @Test
    fun cancelOpensWithTheLastCancellableRrnAndReversesIt() {
        earn("8888", 10000)
        // The adapter's lastRRN after the earn is what the cancel form must show already filled
        // in.
        val rrn = withAdapter { lastRRN }
        val bpos = openCard("8888")
        click(bpos, R.id.add_operations_button)
        click(bpos, R.id.operation_button_cancel)
        assertEquals(rrn, bpos.findViewById<EditText>(R.id.rrnEditText).text.toString())
        click(bpos, R.id.continueButton)
        val result = opened(bpos, ResultActivity::class.java)
        assertTrue(result.receipt(), result.succeeded() && result.receipt().contains("Баланс: 0.00"))
    }

    @Test
    fun cashBackReturnsThePurchaseBonus() {
        earn("9999", 20000)
        // 200.00 earned gives 10.00 in bonuses, which the cash back returns as -10.00.
        val rrn = withAdapter { lastRRN!! }
        val bpos = openCard("9999")
        click(bpos, R.id.add_operations_button)
        click(bpos, R.id.operation_button_cashback)
        // Continuing before an RRN is typed is refused with a toast.
        click(bpos, R.id.continueButton)
        assertEquals(bpos.getString(R.string.rrn_input_error), lastToast())
        type(bpos, R.id.rrnEditText, rrn)
        click(bpos, R.id.continueButton)
        val result = opened(bpos, ResultActivity::class.java)
        assertTrue(result.receipt(), result.succeeded() && result.receipt().contains("Бонусы: -10.00"))
    }

    @Test
    fun exchangeMovesTheOldCardsBalance() {
        earn("1212", 10000)
        // The new card 3434 takes the old card's number in its code field and receives the old
        // card's 5.00 balance.
        val result = extraOperation("3434", R.id.operation_button_exchange, R.id.codeEditText, "1212")
        assertTrue(result.receipt(), result.succeeded() && result.receipt().contains("Баланс: 5.00"))
        // After the exchange the old card is blocked, so its balance query ends in an error
        // message rather than a receipt.
        val old = withAdapter { processBalance("1212"); errorMessage!! }
        assertTrue(old, old.contains("заблокирована"))
    }
}
