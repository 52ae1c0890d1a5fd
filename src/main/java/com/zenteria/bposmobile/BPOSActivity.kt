/*
 * Hosts the loyalty-card screens in one container and carries out the operations they ask for.
 * Fragments report button presses and filled-in forms through their listener interfaces.
 * Navigation callbacks swap fragments onto the back stack. Operation callbacks show a progress
 * dialog, then run open, process and close on the shared adapter in a background thread. They end
 * by launching ResultActivity with the adapter's receipt or error message and finishing this
 * activity.
 */
package com.zenteria.bposmobile

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

class BPOSActivity : AppCompatActivity(),
    BPOSFragment.OnFragmentInteractionListener,
    BPOSAddFragment.OnFragmentInteractionListener,
    PaymentFragment.OnFragmentInteractionListener,
    GiftCardFragment.OnFragmentInteractionListener,
    ReferFriendFragment.OnFragmentInteractionListener,
    DepositFragment.OnFragmentInteractionListener,
    CashBackFragment.OnFragmentInteractionListener,
    CancelFragment.OnFragmentInteractionListener,
    ExchangeFragment.OnFragmentInteractionListener {

    private val LOG_TAG = BPOSActivity::class.java.simpleName

    /**
     * Built lazily on first use from the cashreg_card preference, which defaults to "9". Every
     * operation thread uses this one instance.
     */
    private val mAdapter: BPOSAdapter by lazy {
        BPOSAdapter(this, PreferenceManager.getDefaultSharedPreferences(this).getString("cashreg_card", "9"))
    }

    /**
     * Returns true without inflating anything, so no menu items appear.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bpos)

        // On recreation the FragmentManager restores the fragment that was showing, so a fresh
        // BPOSFragment is added only on first creation.
        if (savedInstanceState == null) {
            // The card number and NFC flag come from the launching intent, and the flag defaults
            // to false when absent.
            val frag = BPOSFragment.newInstance(
                intent.getStringExtra("cardNumber"),
                intent.getBooleanExtra(NFCActivity.NFC_EXTRA,false)
            )

            supportFragmentManager.beginTransaction().replace(R.id.bpos_container, frag).commit()
        }
    }

    /**
     * Handles button IDs from both BPOSFragment and BPOSAddFragment. Each navigation replaces the
     * container and pushes onto the back stack, so Back returns to the menu that was showing. An
     * unmatched ID does nothing.
     */
    override fun onBposMenuButtonPressed(buttonID: String, cardNumber: String?, isNfc: Boolean) {
        when (buttonID) {
            // Earn and spend open the same PaymentFragment. The second argument is false here and
            // true for spend.
            BPOSFragment.BUTTON_EARN -> {
                supportFragmentManager.beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.bpos_container, PaymentFragment.newInstance(cardNumber, false, isNfc))
                    .commit()
            }
            BPOSFragment.BUTTON_SPEND -> {
                supportFragmentManager.beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.bpos_container, PaymentFragment.newInstance(cardNumber, true, isNfc))
                    .commit()
            }
            // Balance needs no input form, so it runs the adapter call straight away instead of
            // opening a fragment.
            BPOSFragment.BUTTON_BALANCE -> {
                val progress = Utilities.showProgress(this)
                // The adapter calls run off the main thread. Open must come before the process
                // call, and close must follow it, before the result screen is shown.
                Thread {
                    mAdapter.open()
                    val res = mAdapter.processBalance(cardNumber)
                    mAdapter.close()
                    progress.dismiss()
                    showResultFragment(res, R.string.operation_balance)
                }.start()
            }
            // Opens the second-level menu, whose buttons come back into this same method.
            BPOSFragment.BUTTON_ADD_OPS -> {
                supportFragmentManager.beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.bpos_container, BPOSAddFragment.newInstance(cardNumber, isNfc))
                    .commit()
            }
            BPOSAddFragment.BUTTON_GIFT_CARD -> {
                supportFragmentManager.beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.bpos_container, GiftCardFragment.newInstance(cardNumber))
                    .commit()
            }
            BPOSAddFragment.BUTTON_REFER_FRIEND -> {
                supportFragmentManager.beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.bpos_container, ReferFriendFragment.newInstance(cardNumber))
                    .commit()
            }
            BPOSAddFragment.BUTTON_DEPOSIT -> {
                supportFragmentManager.beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.bpos_container, DepositFragment.newInstance(cardNumber))
                    .commit()
            }
            BPOSAddFragment.BUTTON_CASHBACK -> {
                supportFragmentManager.beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.bpos_container, CashBackFragment.newInstance(cardNumber))
                    .commit()
            }
            BPOSAddFragment.BUTTON_CANCEL -> {
                supportFragmentManager.beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.bpos_container, CancelFragment.newInstance(cardNumber))
                    .commit()
            }
            BPOSAddFragment.BUTTON_EXCHANGE -> {
                supportFragmentManager.beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.bpos_container, ExchangeFragment.newInstance(cardNumber))
                    .commit()
            }
        }
    }

    /**
     * Called when PaymentFragment submits. The spend flag selects both the adapter mode and the
     * result title.
     */
    override fun onPaymentProcess(cardNumber: String?, amount: Int, spend: Boolean, categoryCode: Int) {
        val progress = Utilities.showProgress(this)
        Thread {
            mAdapter.open()
            val res = mAdapter.processPayment(cardNumber, amount, spend, categoryCode)
            mAdapter.close()
            progress.dismiss()
            showResultFragment(res, if (spend) R.string.operation_spend else R.string.operation_earn)
        }.start()
    }

    /**
     * Gift-card activation passes the bonus type and null where a referred card number would go.
     */
    override fun onGiftCardProcess(cardNumber: String?, amount: Int, bonusType: String) {
        Log.d(
            LOG_TAG, "onGiftCardProcess\ncardNumber = $cardNumber\namount = $amount\nbonusType = $bonusType"
        )

        val progress = Utilities.showProgress(this)
        Thread {
            mAdapter.open()
            val res = mAdapter.processActivation(
                cardNumber,
                BPOSAdapter.GIFT_CARD,
                amount,
                bonusType,
                null
            )
            mAdapter.close()
            progress.dismiss()
            showResultFragment(res, R.string.operation_gift_card)
        }.start()
    }

    /**
     * Refer-a-friend uses the same activation call with a null bonus type and the second card
     * number.
     */
    override fun onReferFriendProcess(cardNumber: String?, referCardNumber: String?, amount: Int) {
        Log.d(
            LOG_TAG, "onReferFriendProcess\ncardNumber = $cardNumber\nreferCardNumber = $referCardNumber\namount = $amount"
        )

        val progress = Utilities.showProgress(this)
        Thread {
            mAdapter.open()
            val res = mAdapter.processActivation(
                cardNumber,
                BPOSAdapter.REFER_A_FRIEND,
                amount,
                null,
                referCardNumber
            )
            mAdapter.close()
            progress.dismiss()
            showResultFragment(res, R.string.operation_refer_friend)
        }.start()
    }

    /**
     * Deposit, cashback, cancel and exchange below follow the same progress, thread and result
     * sequence, each with its own adapter call and title.
     */
    override fun onDepositProcess(cardNumber: String?, amount: Int) {
        Log.d(
            LOG_TAG, "onDepositProcess\ncardNumber = $cardNumber\namount = $amount"
        )
        val progress = Utilities.showProgress(this)
        Thread {
            mAdapter.open()
            val res = mAdapter.processDeposit(cardNumber, amount)
            mAdapter.close()
            progress.dismiss()
            showResultFragment(res, R.string.operation_deposit)
        }.start()
    }

    override fun onCashBackProcess(cardNumber: String?, rrn: String) {
        Log.d(
            LOG_TAG, "onCashBackProcess\ncardNumber = $cardNumber\nrrn = $rrn"
        )
        val progress = Utilities.showProgress(this)
        Thread {
            mAdapter.open()
            val res = mAdapter.processCashBack(cardNumber, rrn)
            mAdapter.close()
            progress.dismiss()
            showResultFragment(res, R.string.operation_cashback)
        }.start()
    }

    /**
     * Unlike the other operations, this runs synchronously on the caller's thread and returns the
     * value directly. The calling fragment therefore waits while the adapter is opened, read and
     * closed.
     */
    override fun onGetLastRRNForCancel(): String? {
        Log.d(LOG_TAG, "onGetLastRRNForCancel")
        mAdapter.open()
        val res = mAdapter.lastRRNForCancel
        mAdapter.close()

        return res
    }

    override fun onCancelProcess(cardNumber: String?, rrn: String) {
        Log.d(
            LOG_TAG, "onCancelProcess\ncardNumber = $cardNumber\nrrn = $rrn"
        )
        val progress = Utilities.showProgress(this)
        Thread {
            mAdapter.open()
            val res = mAdapter.processCancel(cardNumber, rrn)
            mAdapter.close()
            progress.dismiss()
            showResultFragment(res, R.string.operation_cancel)
        }.start()
    }

    override fun onExchangeProcess(cardNumber: String?, exchangeCode: String) {
        Log.d(
            LOG_TAG, "onExchangeProcess\ncardNumber = $cardNumber\ncode = $exchangeCode"
        )
        val progress = Utilities.showProgress(this)
        Thread {
            mAdapter.open()
            val res = mAdapter.processExchange(cardNumber, exchangeCode)
            mAdapter.close()
            progress.dismiss()
            showResultFragment(res, R.string.operation_exchange)
        }.start()
    }

    // A result of 0 means success; anything else shows the adapter's error message
    private fun showResultFragment(res: Int, titleStringId: Int) {
        val intent = Intent(this, ResultActivity::class.java)
        intent.putExtra("title", getString(titleStringId))
        // The receipt or error message is read from the shared adapter after the operation just
        // run.
        if (res == 0) {
            intent.putExtra("receipt", mAdapter.receipt)
            intent.putExtra("operationResult", ResultFragment.SUCCESS)
        } else {
            intent.putExtra("receipt", mAdapter.errorMessage)
            intent.putExtra("operationResult", ResultFragment.ERROR)
        }
        startActivity(intent)
        // Finishing removes this activity, so Back from the result screen does not return to the
        // operation form.
        finish()
    }

}
