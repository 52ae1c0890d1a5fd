/*
 * Shows a menu of extra card operations and passes each tap to the host activity. newInstance
 * stores the card number and NFC flag in the fragment arguments, and the lazy properties read them
 * back. Each click handler sends its button constant, with those two values, to
 * onBposMenuButtonPressed. onAttach requires the host to implement the listener, and onDetach
 * drops it.
 */
package com.zenteria.bposmobile

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment

class BPOSAddFragment : Fragment() {

    /**
     * Read from the arguments on first use. It is null when newInstance got null or when the
     * fragment has no arguments.
     */
    private val mCardNumber: String? by lazy { arguments?.getString(ARG_CARD_NUMBER)}
    /**
     * Falls back to false both when the key is absent and when there are no arguments at all. The
     * key literal must match the one written in newInstance.
     */
    private val mIsNfc: Boolean by lazy { arguments?.getBoolean("isNfc", false) ?: false }
    private var mListener: OnFragmentInteractionListener? = null
    private var mGiftCardButton: Button? = null
    private var mReferFriendButton: Button? = null
    private var mDepositButton: Button? = null
    private var mCashbackButton: Button? = null
    private var mCancelButton: Button? = null
    private var mExchangeButton: Button? = null

    /**
     * A handler is attached only if its id exists in the inflated layout. A missing id leaves the
     * field null, and the ?. skips it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View = inflater.inflate(R.layout.fragment_bposadd, container, false)

        mGiftCardButton = rootView.findViewById<Button>(R.id.operation_button_gift_card)
        mGiftCardButton?.setOnClickListener {
            mListener?.onBposMenuButtonPressed(BUTTON_GIFT_CARD, mCardNumber, mIsNfc)
        }
        mReferFriendButton = rootView.findViewById<Button>(R.id.operation_button_refer_friend)
        mReferFriendButton?.setOnClickListener {
            mListener?.onBposMenuButtonPressed(BUTTON_REFER_FRIEND, mCardNumber, mIsNfc)
        }
        mDepositButton = rootView.findViewById<Button>(R.id.operation_button_deposit)
        mDepositButton?.setOnClickListener {
            mListener?.onBposMenuButtonPressed(BUTTON_DEPOSIT, mCardNumber, mIsNfc)
        }
        mCashbackButton = rootView.findViewById<Button>(R.id.operation_button_cashback)
        mCashbackButton?.setOnClickListener {
            mListener?.onBposMenuButtonPressed(BUTTON_CASHBACK, mCardNumber, mIsNfc)
        }
        mCancelButton = rootView.findViewById<Button>(R.id.operation_button_cancel)
        mCancelButton?.setOnClickListener {
            mListener!!.onBposMenuButtonPressed(BUTTON_CANCEL, mCardNumber, mIsNfc)
        }
        mExchangeButton = rootView.findViewById<Button>(R.id.operation_button_exchange)
        mExchangeButton?.setOnClickListener {
            mListener!!.onBposMenuButtonPressed(BUTTON_EXCHANGE, mCardNumber, mIsNfc)
        }

        return rootView
    }

    /**
     * Set on each resume rather than once, so the activity title is reapplied whenever this
     * fragment becomes active again.
     */
    override fun onResume() {
        super.onResume()
        activity?.setTitle(R.string.title_activity_bpos)
    }

    /**
     * A host that does not implement the listener fails here at attach time, with a message naming
     * the activity, rather than at the first tap.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        try {
            mListener = activity as OnFragmentInteractionListener
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Releases the activity reference. Handlers calling through ?. then ignore taps that arrive
     * after detach.
     */
    override fun onDetach() {
        mListener = null
        super.onDetach()
    }

    interface OnFragmentInteractionListener {
        fun onBposMenuButtonPressed(buttonID: String, cardNumber: String?, isNfc: Boolean)
    }

    companion object {
        private const val ARG_CARD_NUMBER = "cardNumber"
        /**
         * These strings are the buttonID values the host receives and compares against.
         */
        const val BUTTON_GIFT_CARD = "giftCard"
        const val BUTTON_REFER_FRIEND = "referFriend"
        const val BUTTON_DEPOSIT = "deposit"
        const val BUTTON_CASHBACK = "cashback"
        const val BUTTON_CANCEL = "cancel"
        const val BUTTON_EXCHANGE = "exchange"

        /**
         * Values go into the arguments bundle so they survive fragment recreation, which
         * constructor parameters would not.
         */
        fun newInstance(cardNumber: String?, isNfc: Boolean): BPOSAddFragment {
            val fragment = BPOSAddFragment()
            val args = Bundle()
            args.putString(ARG_CARD_NUMBER, cardNumber)
            args.putBoolean("isNfc", isNfc)
            fragment.arguments = args
            return fragment
        }
    }
}
