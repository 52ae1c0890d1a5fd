/*
 * Collects an exchange code for the card number given in the arguments and passes both to the
 * hosting activity. It uses the same newInstance and attach/detach listener pattern as the deposit
 * screen. An empty code shows a toast instead of calling the listener.
 */
package com.zenteria.bposmobile

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment

class ExchangeFragment : Fragment() {
    private val mCardNumber: String? by lazy { arguments?.getString(ARG_CARD_NUMBER) }
    private var mExchangeCode: EditText? = null
    private var mListener: OnFragmentInteractionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root: View = inflater.inflate(R.layout.fragment_exchange, container, false)
        mExchangeCode = root.findViewById(R.id.codeEditText)
        val continueButton = root.findViewById<Button>(R.id.continueButton)
        continueButton.setOnClickListener {
            // A code made only of spaces counts as filled in, since only isNotEmpty is checked.
            val code = mExchangeCode?.text.toString()
            if (code.isNotEmpty()) {
                mListener?.onExchangeProcess(mCardNumber, code)
            } else {
                Toast.makeText(activity, R.string.exchange_code_input_error, Toast.LENGTH_LONG).show()
            }
        }
        return root
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // An `is` check replaces the cast, so a host without the interface fails here with a
        // RuntimeException naming it.
        if (activity !is OnFragmentInteractionListener) {
            throw RuntimeException("$activity must implement OnFragmentInteractionListener")
        }
        mListener = activity
    }

    override fun onDetach() {
        // Once cleared, a button press finds a null listener and does nothing.
        mListener = null
        super.onDetach()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Reading mCardNumber here also initializes the lazy value from the arguments if it was
        // not read before.
        outState.putString(ARG_CARD_NUMBER, mCardNumber)
    }

    interface OnFragmentInteractionListener {
        fun onExchangeProcess(cardNumber: String?, exchangeCode: String)
    }

    companion object {
        private const val ARG_CARD_NUMBER = "cardNumber"
        fun newInstance(cardNumber: String?): ExchangeFragment {
            val fragment = ExchangeFragment()
            val args = Bundle()
            args.putString(ARG_CARD_NUMBER, cardNumber)
            fragment.arguments = args
            return fragment
        }
    }
}
