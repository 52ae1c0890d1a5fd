/*
 * Lets the user save a card number under a chosen name through the history content provider. The
 * card number comes from the arguments Bundle set by newInstance and is shown in a TextView. The
 * user types an identifier, and either the add button or the Enter key runs saveHistoryItem. That
 * method queries for an entry with the same identifier, inserts a row only when none is found, and
 * then notifies the host through OnFragmentInteractionListener. onAttach binds that listener and
 * onDetach clears it.
 */
package com.zenteria.bposmobile

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.zenteria.bposmobile.data.HistoryContract.HistoryEntry

/**
 * Allows the user to name a new History item.
 *
 *
 * Activities containing this fragment MUST implement the [OnFragmentInteractionListener]
 * interface.
 */
class SaveHistoryFragment : Fragment() {
    /**
     * These view fields are set in onCreateView and later dereferenced with !!, so onResume and
     * saveHistoryItem depend on onCreateView having run first.
     */
    private var mCardNumber: TextView? = null
    private var mIdentifier: EditText? = null
    private var mAddButton: Button? = null
    private val LOG_TAG = SaveHistoryFragment::class.java.simpleName
    private val mCardNumberValue: String? by lazy { arguments?.getString(ARG_CARD_NUMBER) }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_save_history, container, false)
        mCardNumber = rootView.findViewById(R.id.cardNumber)
        mCardNumber!!.text = mCardNumberValue
        mAddButton = rootView.findViewById(R.id.addButton)
        mAddButton!!.setOnClickListener { saveHistoryItem() }
        mIdentifier = rootView.findViewById(R.id.identifierEditText)
        // Saves on the Enter key's down event and consumes it; the matching up event and other
        // keys return false and are handled normally.
        mIdentifier!!.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                saveHistoryItem()
                true
            } else false
        }

        // Drops any focus the layout set, since onResume moves focus to the identifier field
        // explicitly.
        rootView.clearFocus()

        return rootView
    }

    /**
     * Each time the fragment resumes, it focuses the identifier field, forces the soft keyboard on
     * and sets the activity title.
     */
    override fun onResume() {
        super.onResume()
        mIdentifier!!.requestFocus()
        val imm = activity!!
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        activity?.setTitle(R.string.save_button)
    }

    /**
     * The host must implement OnFragmentInteractionListener; a failed cast is rethrown with a
     * message naming the activity.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        try {
            mListener = activity as OnFragmentInteractionListener?
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener")
        }

    }

    /**
     * Clears the listener so the fragment keeps no reference to an activity it has left.
     */
    override fun onDetach() {
        mListener = null
        super.onDetach()
    }

    interface OnFragmentInteractionListener {
        fun onSaveHistoryItem()
    }

    private var mListener: OnFragmentInteractionListener? = null
    private fun saveHistoryItem() {
        val contentValues = ContentValues()
        val identifier = mIdentifier?.text.toString()
        val cardNumber = mCardNumber?.text.toString()
        // An empty identifier falls back to the card number, so a card "4000" saved with a blank
        // name is stored and checked under the identifier "4000".
        val filled_id =
            if (identifier.isEmpty()) cardNumber else identifier
        contentValues.put(
            HistoryEntry.COLUMN_IDENTIFIER, filled_id
        )
        contentValues.put(HistoryEntry.COLUMN_CARD_NUMBER, cardNumber)
        // Stores the save time as epoch milliseconds in the date column.
        val transactionDate = System.currentTimeMillis()
        Log.d(LOG_TAG, "Saving Datetime: $transactionDate")
        contentValues.put(HistoryEntry.COLUMN_DATE, transactionDate)

        Log.v(LOG_TAG, HistoryEntry.buildHistoryIdentifier(filled_id).toString())
        val cur = activity!!.contentResolver.query(
            HistoryEntry.buildHistoryIdentifier(filled_id),
            null,
            null,
            null, null
        )
        // Inserts and notifies the host only when the cursor exists and has no rows. A null cursor
        // or any existing match takes the duplicate-identifier toast branch instead, and both
        // branches close a non-null cursor.
        if (cur != null && cur.count == 0) {
            activity!!.contentResolver.insert(HistoryEntry.CONTENT_URI, contentValues)
            cur.close()
            mListener!!.onSaveHistoryItem()
        } else {
            cur?.close()
            Toast.makeText(activity, R.string.duplicate_identifier, Toast.LENGTH_LONG).show()
        }
        // Toggles the soft keyboard again after either branch, so its state flips from what
        // onResume forced.
        val imm = activity!!
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    companion object {
        private val ARG_CARD_NUMBER = "cardNumber"
        /**
         * Wraps the card number in an arguments Bundle so it survives fragment recreation; a null
         * number is stored as null and shown as empty text.
         */
        fun newInstance(cardNumber: String?): SaveHistoryFragment {
            val fragment = SaveHistoryFragment()
            val args = Bundle()
            args.putString(ARG_CARD_NUMBER, cardNumber)
            fragment.arguments = args
            return fragment
        }
    }
}
