/*
 * Checks the adapter's rules directly, without screens, and the amount formatting helpers. Each
 * adapter test first has an empty config imported by starting the main screen.
 */
package com.zenteria.bposmobile

import com.zenteria.bposmobile.TestSupport.withAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the bonus operations rest on: the adapter's activation retry and error path, amounts. */
@RunWith(RobolectricTestRunner::class)
class BposRulesTest {

    private fun configured() {
        TestSupport.grantAll()
        TestSupport.provideConfigs("{}")
        TestSupport.startMain()
    }

    @Test
    fun paymentActivatesANewCardOnceAndPaysAgain() {
        configured()
        withAdapter {
            // The first payment on an unknown card still returns 0, activating the card along the
            // way. A spend of the same amount then leaves 0.00.
            assertEquals(0, processPayment("5005", 10000, false, BPOSAdapter.NO_CATEGORY))
            assertTrue(receipt!!, receipt!!.contains("Начисление"))
            assertEquals(0, processPayment("5005", 10000, true, BPOSAdapter.NO_CATEGORY))
            assertTrue(receipt!!, receipt!!.contains("Списание") && receipt!!.contains("Баланс: 0.00"))
        }
    }

    @Test
    fun failedOperationGivesTheLibraryTextAndKeepsTheLastReceipt() {
        configured()
        withAdapter {
            assertEquals(0, processPayment("5006", 10000, false, BPOSAdapter.NO_CATEGORY))
            val receipt = receipt
            // A card number containing a letter fails with -405 and the library's text, while
            // receipt still holds the earlier success.
            assertEquals(-405, processPayment("50x6", 10000, false, BPOSAdapter.NO_CATEGORY))
            assertTrue(errorMessage!!, errorMessage!!.contains("неверный номер карты"))
            assertEquals(receipt, this.receipt)
        }
    }

    @Test
    fun adapterRefusesToWorkWithoutTheImportedConfig() {
        val adapter = BPOSAdapter(TestSupport.app, "9")
        try {
            // Without configured() no config has been imported, so open must fail. The close runs
            // either way.
            assertTrue(adapter.open() != 0)
        } finally {
            adapter.close()
        }
    }

    @Test
    fun amountsAreTypedInKopecks() {
        // Only digits count, and the last two are kopecks, with thousands grouped by commas. Going
        // back, "12.50" becomes 1250 and text without digits becomes "0".
        assertEquals("123.45", Utilities.formatAmountString("12,345"))
        assertEquals("1,234,567.89", Utilities.formatAmountString("1234567890"))
        assertEquals("", Utilities.formatAmountString(""))
        assertEquals("1250", Utilities.formatAmountStringWithoutDot("12.50"))
        assertEquals("0", Utilities.formatAmountStringWithoutDot("abc"))
    }
}
