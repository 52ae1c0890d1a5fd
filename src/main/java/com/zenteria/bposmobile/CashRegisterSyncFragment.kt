/*
 * Collects a table identifier and forwards it, together with the card number from the fragment
 * arguments, to the host activity's onCashRegisterSync. The send is triggered either by pressing
 * Enter in the field or by the continue button, and both paths pass the text as it is. onAttach
 * requires the host to implement OnFragmentInteractionListener, and the listener is cleared in
 * onDetach.
 */
package com.zenteria.bposmobile

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment

class CashRegisterSyncFragment : Fragment() {

    private var mListener: OnFragmentInteractionListener? = null
    private var mIdentifier: EditText? = null
    /**
     * Lazily read from the bundle set in newInstance; null when absent.
     */
    private val mCardNumber: String? by lazy { arguments?.getString(ARG_CARD_NUMBER) }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_cash_register_sync, container, false)
        mIdentifier = view.findViewById<EditText>(R.id.identifierEditText)

        mIdentifier?.setOnKeyListener { _, keyCode, event ->
            if(event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                // The safe calls make a key press after detach a no-op.
                mListener?.onCashRegisterSync(mCardNumber, mIdentifier?.text.toString())
                true
            } else {
                false
            }
        }
        view.clearFocus()

        val continueButton =
            view.findViewById<Button>(R.id.continueButton)
        continueButton.setOnClickListener {
            // Same call as the Enter key, so both paths send identical data.
            mListener?.onCashRegisterSync(mCardNumber, mIdentifier?.text.toString())
        }
        return view
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // The host is verified once at attach; a wrong host fails immediately with a message
        // naming it.
        mListener = try {
            activity as OnFragmentInteractionListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement OnFragmentInteractionListener")
        }

    }

    override fun onDetach() {
        mListener = null
        super.onDetach()
    }

    interface OnFragmentInteractionListener {
        fun onCashRegisterSync(cardNumber: String?, tableId: String)
    }

    companion object {
        private const val ARG_CARD_NUMBER = "cardNumber"

        /**
         * The card number goes into the arguments bundle so it is kept when the fragment is
         * recreated.
         */
        fun newInstance(cardNumber: String?): CashRegisterSyncFragment {
            val fragment : CashRegisterSyncFragment = CashRegisterSyncFragment()
            val args : Bundle = Bundle()
            args.putString(ARG_CARD_NUMBER, cardNumber)
            fragment.arguments = args
            return fragment
        }
    }
}
