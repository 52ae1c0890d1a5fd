/*
 * Collects an amount for a gift card operation and hands it to the host activity. The card number
 * comes from the arguments bundle set by newInstance. The amount field is reformatted on every
 * edit. The continue button parses the amount and calls onGiftCardProcess on the listener with the
 * first bonus type. The listener is set in onAttach and cleared in onDetach, so callbacks only
 * reach the currently attached host.
 */
package com.zenteria.bposmobile

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.Fragment

class GiftCardFragment : Fragment() {
    /**
     * Read lazily on first access, so the arguments set by newInstance are already present; if the
     * argument is missing it is null, and that null is passed on to the listener as is.
     */
    private val mCardNumber: String? by lazy {
        arguments?.getString(ARG_CARD_NUMBER)
    }

    private var mAmount: EditText? = null

    /**
     * Non-null only while the fragment is attached to a host that implements the interface, since
     * onAttach sets it and onDetach clears it.
     */
    private var mListener: OnFragmentInteractionListener? = null

    private val BONUS_TYPES = arrayOf<String>("GLOBAL", "LOCAL", "DISCOUNT")

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_gift_card, container, false)

        mAmount = v.findViewById<EditText>(R.id.amountEditText)
        mAmount?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The watcher is removed first because setText fires onTextChanged again; without
                // this each reformat would trigger another reformat without end.
                mAmount?.removeTextChangedListener(this)

                val amountString = Utilities.formatAmountString(s.toString())

                mAmount?.setText(amountString)
                // Putting the cursor after the last character keeps typing at the end once the
                // whole text has been replaced.
                mAmount?.setSelection(amountString.length)

                mAmount?.addTextChangedListener(this)
            }
        })

        val spinnerAdapter = ArrayAdapter.createFromResource(requireContext(),
                R.array.bonus_type_array, R.layout.spinner_item)
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)

        val continueButton = v.findViewById<Button>(R.id.continueButton)
        continueButton.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The listener receives the Int parsed from the field text after
                        // formatAmountStringWithoutDot, not the string shown on screen.
                        val amount = Utilities.formatAmountStringWithoutDot(
                                mAmount!!.text.toString()).toInt()
                        // Zero or negative amounts are not sent and show the amount input error
                        // instead; a positive amount while no listener is attached is dropped
                        // silently.
                        if (amount > 0) {
                            if (mListener != null) {
                                // Bonus type is always the first one
                                mListener!!.onGiftCardProcess(mCardNumber,
                                        amount,
                                        BONUS_TYPES[0])
                            }
                        } else {
                            Toast.makeText(activity,
                                    R.string.amount_input_error,
                                    Toast.LENGTH_LONG).show()
                        }
                    }
                })

        return v
    }

    override fun onResume() {
        super.onResume()
        // Set again on each resume so the activity title names this operation whenever the
        // fragment returns to the foreground.
        activity?.setTitle(R.string.operation_gift_card)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        try {
            // The cast fails at attach time if the host does not implement the interface, and it
            // is rethrown with a message naming the activity.
            mListener = activity as OnFragmentInteractionListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement OnFragmentInteractionListener")
        }

    }

    override fun onDetach() {
        mListener = null
        super.onDetach()
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        fun onGiftCardProcess(cardNumber: String?, amount: Int, bonusType: String)
    }

    companion object {
        private const val ARG_CARD_NUMBER = "cardNumber"

        /**
         * The card number is stored under ARG_CARD_NUMBER in the arguments bundle, which survives
         * fragment recreation where constructor parameters would not.
         */
        fun newInstance(cardNumber: String?) = GiftCardFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_CARD_NUMBER, cardNumber)
            }
        }
    }
}
