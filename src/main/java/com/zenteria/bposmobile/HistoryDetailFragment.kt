/*
 * Shows one history entry: its identifier, its card number as text, and the QR image that
 * QREncoder returns for that card number. Both values arrive in the arguments bundle filled by
 * newInstance.
 */
package com.zenteria.bposmobile

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

class HistoryDetailFragment : Fragment() {
    private val LOG_TAG = HistoryDetailFragment::class.java.simpleName

    /**
     * Read lazily, on first use in onCreateView.
     */
    private val mIdentifier: String? by lazy {
        arguments?.getString(ARG_IDENTIFIER)
    }

    private val mCardNumber: String? by lazy {
        arguments?.getString(ARG_CARD_NUMBER)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        Log.v(LOG_TAG, "onCreateView: $mCardNumber $mIdentifier")

        val v = inflater.inflate(R.layout.fragment_history_detail, container, false)

        // The card number must be non-null here, because the !! throws a NullPointerException
        // otherwise.
        v.findViewById<ImageView>(R.id.showQrCode)
                .setImageBitmap(QREncoder().getBitmap(mCardNumber!!))
        v.findViewById<TextView>(R.id.encodeText).setText(mCardNumber)
        v.findViewById<TextView>(R.id.identifierText).setText(mIdentifier)

        return v
    }

    companion object {
        /**
         * These keys are public so that HistoryFragment and HistoryDetailActivity can use the same
         * names for Intent extras and fragment arguments.
         */
        const val ARG_IDENTIFIER = "identifier"
        const val ARG_CARD_NUMBER = "cardNumber"

        fun newInstance(identifier: String?, cardNumber: String?) = HistoryDetailFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_IDENTIFIER, identifier)
                    putString(ARG_CARD_NUMBER, cardNumber)
                }
            }
    }
}
