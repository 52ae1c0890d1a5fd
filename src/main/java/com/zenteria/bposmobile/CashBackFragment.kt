/*
 * Asks for the RRN of an earlier operation for a cash-back and passes it to the host activity,
 * together with the card number from the fragment arguments. onAttach requires the host to
 * implement OnFragmentInteractionListener, and the listener is cleared in onDetach. Unlike the
 * cancel screen, the field starts empty. Pressing continue forwards a non-empty RRN or shows a
 * toast.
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

class CashBackFragment : Fragment() {

    private var mListener: OnFragmentInteractionListener? = null
    private var mRRN: EditText? = null
    /**
     * Resolved lazily from the arguments written by newInstance; null if there were none.
     */
    private val mCardNumber: String? by lazy { arguments?.getString(ARG_CARD_NUMBER) }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_cashback, container, false)
        mRRN = view.findViewById<EditText>(R.id.rrnEditText)

        val continueButton =
            view.findViewById<Button>(R.id.continueButton)
        continueButton.setOnClickListener {
            val rrn = mRRN?.text.toString()
            // Whitespace counts as input: " " is forwarded, while "" only shows rrn_input_error.
            if (rrn.isNotEmpty()) {
                if (mListener != null) {
                    mListener!!.onCashBackProcess(mCardNumber, rrn)
                }
            } else {
                Toast.makeText(activity, R.string.rrn_input_error, Toast.LENGTH_LONG).show()
            }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        activity?.setTitle(R.string.operation_cashback)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // The host is checked once on attach, so the click handler can rely on a cast listener or
        // null.
        mListener = try {
            activity as OnFragmentInteractionListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement OnFragmentInteractionListener")
        }

    }

    override fun onDetach() {
        // Clearing the reference stops clicks that arrive after detach from reaching the old
        // activity.
        mListener = null
        super.onDetach()
    }

    interface OnFragmentInteractionListener {
        fun onCashBackProcess(cardNumber: String?, rrn: String)
    }

    companion object {
        private const val ARG_CARD_NUMBER = "cardNumber"

        /**
         * The card number is stored in arguments rather than a field, so it survives the fragment
         * being recreated.
         */
        fun newInstance(cardNumber: String?): CashBackFragment {
            val fragment : CashBackFragment = CashBackFragment()
            val args : Bundle = Bundle()
            args.putString(ARG_CARD_NUMBER, cardNumber)
            fragment.arguments = args
            return fragment
        }
    }
}
