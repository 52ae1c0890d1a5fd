/*
 * Collects a payment amount and, where categories are configured, a category code, then hands the
 * card number, amount, spend flag and code to the hosting activity. The card number, spend flag
 * and NFC flag come from the arguments bundle built by newInstance and are read lazily on first
 * use. The category code is shared state: onCreate seeds it, onCreateView may overwrite it from
 * the stored categories or the spinner selection, and the continue button reads it. The listener
 * is captured in onAttach and cleared in onDetach, so a click after detach sends nothing.
 */
package com.zenteria.bposmobile

import android.app.Activity
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import java.util.LinkedHashMap

import org.json.JSONException
import org.json.JSONObject

/**
 * Fragment for payment operations: earning and spending
 * Activities that contain this fragment must implement the [PaymentFragment.OnFragmentInteractionListener]
 * interface to handle interaction events.
 * Use the [PaymentFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PaymentFragment : Fragment() {

    private val LOG_TAG = javaClass.simpleName
    /**
     * Holds the hosting activity from onAttach until onDetach; the continue button checks it for
     * null before calling it.
     */
    private var mListener: OnFragmentInteractionListener? = null

    /**
     * The arguments bundle is read on first access, not at construction; the value is null when
     * there are no arguments or the key is absent.
     */
    private val mCardNumber: String? by lazy {
        arguments?.getString(ARG_CARD_NUMBER)
    }
    /**
     * Falls back to false, meaning earn, when there are no arguments.
     */
    private val mSpend: Boolean by lazy {
        arguments?.getBoolean(ARG_SPEND) ?: false
    }
    /**
     * Read with the literal key that newInstance writes. When true, 1000 is added to any category
     * code picked in onCreateView, so category 5 becomes 1005.
     */
    private val mIsNfc: Boolean by lazy {
        arguments?.getBoolean("isNfc", false) ?: false
    }
    private var mCategoryCode = BPOSAdapter.NO_CATEGORY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no stored code this stays NO_CATEGORY, and a chosen category replaces it later.
        mCategoryCode = arguments?.getInt(CATEGORY_CODE, BPOSAdapter.NO_CATEGORY) ?: BPOSAdapter.NO_CATEGORY
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_payment, container, false)

        //Amount EditText
        val amountEdit = view.findViewById<EditText>(R.id.amountEditText)
        // Reformats the whole amount on each change rather than after editing ends.
        amountEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Detaching before setText stops the watcher from firing on its own change and
                // recursing. It is reattached once the text is set.
                amountEdit.removeTextChangedListener(this)
                val amountText = s.toString()
                val formattedString = Utilities.formatAmountString(amountText)
                amountEdit.setText(formattedString)
                // Puts the cursor at the end, because the formatted text can differ in length from
                // what was typed.
                amountEdit.setSelection(formattedString.length)
                amountEdit.addTextChangedListener(this)
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        //Category Spinner
        val categorySpinner = view.findViewById<Spinner>(R.id.categorySpinner)
        val categoryLabel = view.findViewById<TextView>(R.id.categoryLabel)

        // Reads preferences and parses the JSON again on every call; null, from missing or
        // malformed data, takes the same path as an empty map.
        val categories = categories
        if (!categories.isNullOrEmpty()) {
            if(categories.size == 1) {
                //if single category then hide spinner and get code from map
                categorySpinner.visibility = View.INVISIBLE
                categoryLabel.visibility = View.INVISIBLE
                // The map keeps JSON key order, and with one entry this is that entry's code.
                mCategoryCode = categories.values.toList()[0]
                if (mIsNfc) {
                    mCategoryCode = mCategoryCode + 1000
                }
            } else if (categories.size > 1) {
                // The spinner shows category names only; the code is looked up by name when an
                // item is selected.
                val spinAdapter = ArrayAdapter(requireContext(), R.layout.spinner_dropdown_item, categories.keys.toTypedArray())
                categorySpinner.adapter = spinAdapter
                categorySpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {

                    override fun onItemSelected(parent: AdapterView<*>?, view: View,
                                                position: Int, id: Long) {
                        // The spinner items are this map's own keys, so the lookup finds a code
                        // and the !! does not throw.
                        mCategoryCode = categories[categorySpinner.selectedItem.toString()]!!
                        if (mIsNfc) {
                            mCategoryCode = mCategoryCode + 1000
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                        //do nothing
                    }
                }
            }
        } else {
            //if there are no categories then hide spinner
            categorySpinner.visibility = View.INVISIBLE
            categoryLabel.visibility = View.INVISIBLE
        }

        //Continue Button
        val continueButton = view.findViewById<Button>(R.id.continueButton)
        continueButton.setOnClickListener {
            // The text is passed through Utilities.formatAmountStringWithoutDot and parsed as an
            // Int; only a positive result reaches the listener.
            val amountText = Utilities.formatAmountStringWithoutDot(amountEdit.text.toString())
            val amount = amountText.toInt()
            if (amount > 0) {
                // With no attached listener the click does nothing.
                if (mListener != null) {
                    mListener!!.onPaymentProcess(mCardNumber, amount, mSpend, mCategoryCode)
                }
            } else {
                Toast.makeText(activity, R.string.amount_input_error, Toast.LENGTH_LONG).show()
            }
        }

        return view
    }

    /**
     * Builds a name-to-code map from the JSON object stored under "categories" in default shared
     * preferences. Each key is a numeric code and each value its name, so {"3":"Food"} gives Food
     * -> 3.
     */
    private val categories: Map<String, Int>?
        get() {
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            val encodedJson = prefs.getString("categories", null)
            Log.d(LOG_TAG, "Categories: $encodedJson")
            if (encodedJson != null) {
                try {
                    val jObject = JSONObject(encodedJson)
                    val codes = jObject.keys()
                    val mapCategories: MutableMap<String, Int> = LinkedHashMap()
                    while (codes.hasNext()) {
                        val key = codes.next()
                        val name = jObject.getString(key)
                        // Inverts the stored pairs, so when two codes share a name only the code
                        // read last is kept.
                        mapCategories[name] = key.toInt()
                    }
                    Log.d(LOG_TAG, "Categories Map: $mapCategories")
                    return mapCategories
                } catch (e: JSONException) {
                    Log.e(LOG_TAG, "Error while processing JSON $e")
                    return null
                } catch (e: NumberFormatException) {
                    Log.e(LOG_TAG, "Key is not convertable to Integer $e")
                    return null
                }
            }
            return null
        }

    override fun onResume() {
        super.onResume()
        // The title follows the spend flag from the arguments.
        activity?.setTitle(if (mSpend) R.string.operation_spend else R.string.operation_earn)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Fails on attach if the host does not implement the listener, rethrowing the cast error
        // with the activity named in the message.
        mListener = try {
            activity as OnFragmentInteractionListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        // Cleared before super.onDetach so no reference to the detached activity remains.
        mListener = null
        super.onDetach()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes under the same keys that the arguments use.
        outState.putString(ARG_CARD_NUMBER, mCardNumber)
        outState.putBoolean(ARG_SPEND, mSpend)
        outState.putInt(CATEGORY_CODE, mCategoryCode)
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnFragmentInteractionListener {
        /**
         * Receives a positive amount and the current category code, which may be NO_CATEGORY or
         * carry the NFC offset of 1000.
         */
        fun onPaymentProcess(cardNumber: String?, amount: Int, spend: Boolean, categoryCode: Int)
    }

    companion object {
        private const val ARG_CARD_NUMBER = "cardNumber"
        private const val ARG_SPEND = "spend"
        private const val CATEGORY_CODE = "categoryCode"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param cardNumber Card number.
         * @param spend Spend - true, Earn - false.
         * @param isNfc NFC flag; adds 1000 to the selected category code.
         *
         * @return A new instance of fragment PaymentFragment.
         */

        fun newInstance(cardNumber: String?, spend: Boolean, isNfc: Boolean): PaymentFragment {
            // All three values go into the arguments bundle, which the lazy properties read back.
            val fragment = PaymentFragment()
            val args = Bundle()
            args.putString(ARG_CARD_NUMBER, cardNumber)
            args.putBoolean(ARG_SPEND, spend)
            args.putBoolean("isNfc", isNfc)
            fragment.arguments = args
            return fragment
        }
    }
}
