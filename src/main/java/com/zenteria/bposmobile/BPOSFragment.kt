/*
 * Shows the main card operations menu and reports taps to the host activity, after first hiding
 * any views named in the app config. newInstance puts the card number and NFC flag in the
 * arguments, and the lazy properties read them back on first click. Each handler sends its button
 * constant, with those values, to onBposMenuButtonPressed. onAttach requires the host context to
 * implement the listener, and onDetach releases it.
 */
package com.zenteria.bposmobile

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

class BPOSFragment : Fragment() {

    private val mCardNumber: String? by lazy { arguments?.getString(ARG_CARD_NUMBER) }
    /**
     * Defaults to false when the key or the whole arguments bundle is absent. The key must match
     * the literal used in newInstance.
     */
    private val mIsNfc: Boolean by lazy { arguments?.getBoolean("isNfc", false) ?: false }
    private var mListener: OnFragmentInteractionListener? = null
    private var mBalanceButton: Button? = null
    private var mSpendButton: Button? = null
    private var mEarnButton: Button? = null
    private var mAddOpsButton: Button? = null
    private var mSaveButton: Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View = inflater.inflate(R.layout.fragment_bpos, container, false)
        // Any exception from reading or parsing the app config is logged here, and the menu is
        // still built with all its listeners.
        try {
            hideButtonsFromConfig(rootView)
        } catch (e: Exception) {
            Log.d("bpos", e.message)
        }
        // Buttons hidden above still get listeners. A GONE view receives no taps, so their
        // handlers simply stay idle.
        mBalanceButton = rootView.findViewById<Button>(R.id.operation_button_balance)
        mBalanceButton?.setOnClickListener {
            mListener?.onBposMenuButtonPressed(BUTTON_BALANCE, mCardNumber, mIsNfc)
        }
        mSpendButton = rootView.findViewById<Button>(R.id.operation_button_spend)
        mSpendButton?.setOnClickListener {
            mListener?.onBposMenuButtonPressed(BUTTON_SPEND, mCardNumber, mIsNfc)
        }
        mEarnButton = rootView.findViewById<Button>(R.id.operation_button_earn)
        mEarnButton?.setOnClickListener {
            mListener?.onBposMenuButtonPressed(BUTTON_EARN, mCardNumber, mIsNfc)
        }
        mAddOpsButton = rootView.findViewById<Button>(R.id.add_operations_button)
        mAddOpsButton?.setOnClickListener {
            mListener?.onBposMenuButtonPressed(BUTTON_ADD_OPS, mCardNumber, mIsNfc)
        }

        return rootView
    }

    override fun onResume() {
        super.onResume()
        activity?.setTitle(R.string.title_activity_bpos)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host without the listener fails here with a message naming the context, rather
            // than at the first tap.
            mListener = context as OnFragmentInteractionListener
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        // Handlers call through ?., so taps after detach are ignored instead of reaching the old
        // host.
        mListener = null
        super.onDetach()
    }

    interface OnFragmentInteractionListener {
        fun onBposMenuButtonPressed(buttonID: String, cardNumber: String?, isNfc: Boolean)
    }

    // Hides the views whose id names are listed in the "hide" array of the app config
    private fun hideButtonsFromConfig(rootView: View) {
        val config = AppConfig.getAppConfig()
        // The config is parsed again on every onCreateView, so changes to it show up the next time
        // the view is created.
        val jsonElement = JsonParser().parse(config)
        val jsonObject = jsonElement.asJsonObject
        val list: List<String> = Gson().fromJson(jsonObject.getAsJsonArray("hide"), object : TypeToken<List<String>>() {}.type)
        // Example: with "hide" set to ["operation_button_spend", "nope"], the first name resolves
        // to the spend button id and that view becomes GONE. "nope" resolves to 0, findViewById
        // finds no view, and the exception is caught inside the loop, so the remaining names are
        // still processed.
        for (item in list) {
            try {
                rootView.findViewById<View>(resources.getIdentifier(item,
                    "id", requireActivity().packageName
                )).visibility = View.GONE
            } catch (e: Exception) {
                Log.d("bpos", e.toString())
            }
        }
    }

    companion object {

        private const val ARG_CARD_NUMBER = "cardNumber"

        /**
         * These strings are the buttonID values the host receives and must compare against.
         */
        const val BUTTON_BALANCE = "balance"
        const val BUTTON_SPEND = "spend"
        const val BUTTON_EARN = "earn"
        const val BUTTON_ADD_OPS = "add_ops"
        const val BUTTON_SAVE = "save"

        /**
         * Values stored in the arguments bundle survive fragment recreation, unlike constructor
         * parameters.
         */
        fun newInstance(cardNumber: String?, isNfc: Boolean): BPOSFragment {
            val fragment = BPOSFragment()
            val args = Bundle()
            args.putString(ARG_CARD_NUMBER, cardNumber)
            args.putBoolean("isNfc", isNfc)
            fragment.arguments = args
            return fragment
        }
    }

}
