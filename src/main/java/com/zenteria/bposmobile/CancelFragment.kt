/*
 * Collects a retrieval reference number (RRN) for cancelling a card operation and hands it to the
 * host activity, together with the card number passed in through the fragment arguments. onAttach
 * requires the host to implement OnFragmentInteractionListener, and the listener is held only
 * until onDetach. When the view is built, the field is pre-filled with the last RRN supplied by
 * the host. Pressing continue forwards a non-empty RRN; an empty one shows a toast instead.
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

class CancelFragment : Fragment() {

    private var mListener: OnFragmentInteractionListener? = null
    private var mRRN: EditText? = null
    /**
     * Read lazily on first use, so it picks up the bundle set by newInstance; null when the
     * fragment has no arguments.
     */
    private val mCardNumber : String? by lazy { arguments?.getString(ARG_CARD_NUMBER) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_cancel, container, false)
        mRRN = v.findViewById<EditText>(R.id.rrnEditText)

        // onAttach runs before onCreateView, so the listener is normally set here. A null RRN from
        // the host leaves the field empty.
        if(mListener != null && mRRN != null) {
            mRRN!!.setText(mListener?.onGetLastRRNForCancel())
        }

        val continueButton =
            v.findViewById<Button>(R.id.continueButton)
        continueButton.setOnClickListener {
            val rrn = mRRN!!.text.toString()
            // Only emptiness is checked: "" shows the toast, while " " or "123" goes to the host
            // unchanged.
            if (rrn.isNotEmpty()) {
                if (mListener != null) {
                    mListener!!.onCancelProcess(mCardNumber, rrn)
                }
            } else {
                Toast.makeText(activity, R.string.rrn_input_error, Toast.LENGTH_LONG).show()
            }
        }
        return v
    }

    override fun onResume() {
        super.onResume()
        activity?.setTitle(R.string.operation_cancel)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // A host that lacks the interface fails at attach time with a message naming the activity,
        // not later on a click.
        mListener = try {
            activity as OnFragmentInteractionListener
        } catch (e: ClassCastException) {
            throw ClassCastException(
                activity.toString() + " must implement OnFragmentInteractionListener")
        }

    }

    override fun onDetach() {
        // After detach, button clicks reach no host.
        mListener = null
        super.onDetach()
    }

    interface OnFragmentInteractionListener {
        fun onCancelProcess(cardNumber: String?, rrn: String)
        fun onGetLastRRNForCancel(): String?
    }

    companion object {
        private const val ARG_CARD_NUMBER = "cardNumber"

        /**
         * The card number is kept in the arguments bundle, so a fragment recreated by the fragment
         * manager still has it.
         */
        fun newInstance(cardNumber: String?): CancelFragment {
            val fragment = CancelFragment()
            val args = Bundle()
            args.putString(ARG_CARD_NUMBER, cardNumber)
            fragment.arguments = args
            return fragment
        }
    }
}
