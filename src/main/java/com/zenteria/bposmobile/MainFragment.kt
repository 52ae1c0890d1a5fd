/*
 * Builds the main menu screen, where each tile sends a fixed string ID to the host activity
 * through MainFragmentCallback. onAttach takes the callback from the activity and onDetach clears
 * it, so clicks made while detached are dropped. onResume shows or hides the history, report and
 * seller tiles from the host's mAppMode and the default shared preferences. It relies on the
 * lateinit tile fields that onCreateView assigns first.
 */
package com.zenteria.bposmobile

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

class MainFragment : Fragment() {
    private var mListener: MainFragmentCallback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_main, container, false)

        view.findViewById<View>(R.id.scanButton).setOnClickListener {
            // The safe call means a tap does nothing while no callback is attached.
            mListener?.onButtonClick(BPOS_BUTTON)
        }

        mNFCButton = view.findViewById(R.id.nfcButton)
        mNFCButton.setOnClickListener {
            mListener?.onButtonClick(NFC_BUTTON)
        }

        mHistoryButton = view.findViewById(R.id.historyButton)
        mHistoryButton.setOnClickListener {
            mListener?.onButtonClick(HISTORY_BUTTON)
        }
        mReportButton = view.findViewById(R.id.reportButton)
        mReportButton.setOnClickListener {
            mListener?.onButtonClick(REPORT_BUTTON)
        }
        mSellerScan = view.findViewById(R.id.sellerButton)
        mSellerScan.setOnClickListener {
            mListener?.onButtonClick(SELLER_BUTTON)
        }

        // hide bank card button in case of disabled cashing card
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing key reads as "0" and hides the seller tile. Any other stored string, even an
        // empty one, shows it.
        when (settings.getString("enable_cash_card", "0")) {
            "0" -> mSellerScan.visibility = View.GONE
            else -> mSellerScan.visibility = View.VISIBLE
        }

        view.findViewById<View>(R.id.adminMenuButton).setOnClickListener {
            mListener?.onButtonClick(ADMIN_MENU_BUTTON)
        }

        view.findViewById<View>(R.id.aboutButton).setOnClickListener {
            mListener?.onButtonClick(ABOUT_BUTTON)
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // The host must be a MainActivity, or this cast throws. Only the exact mode "HISTORY"
        // shows the history tile.
        when((activity as MainActivity).mAppMode) {
            "HISTORY" -> mHistoryButton.visibility = View.VISIBLE
            else -> mHistoryButton.visibility = View.GONE
        }
        when((activity as MainActivity).mAppMode) {
            "BPOS" -> mReportButton.visibility = View.VISIBLE
            else -> mReportButton.visibility = View.GONE
        }
        // hide bank card button in case of disabled cashing card
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        // This repeats the onCreateView check, so a preference changed while the fragment was
        // paused takes effect on return.
        when (settings.getString("enable_cash_card", "0")) {
            "0" -> mSellerScan.visibility = View.GONE
            else -> mSellerScan.visibility = View.VISIBLE
        }
        // Assigning a background drawable this way is limited to API 16 and above. On older
        // devices the tile keeps its layout style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // A missing key reads as "9" and gives the red style. Any other value gives yellow.
            when (settings.getString("cashreg_card", "9")) {
                "9" -> mSellerScan.background = resources.getDrawable(R.drawable.red_button_style)
                else -> mSellerScan.background = resources.getDrawable(R.drawable.yellow_button_style)
            }
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        try {
            // If the activity does not implement the callback, the cast fails and is rethrown with
            // a clearer message.
            mListener = activity as MainFragmentCallback
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement OnMainFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        mListener = null
        super.onDetach()
    }

    interface MainFragmentCallback {
        fun onButtonClick(buttonID: String)
    }

    companion object {
        /**
         * The host gets these values in onButtonClick and must match them exactly.
         */
        const val ABOUT_BUTTON = "ABOUT_BUTTON"
        const val BPOS_BUTTON = "BPOS_BUTTON"
        const val NFC_BUTTON = "NFC_BUTTON"
        const val HISTORY_BUTTON = "HISTORY_BUTTON"
        const val REPORT_BUTTON = "REPORT_BUTTON"
        const val ADMIN_MENU_BUTTON = "ADMIN_MENU_BUTTON"
        const val SELLER_BUTTON = "SELLER_BUTTON"
    }

    /**
     * These are assigned in onCreateView. Reading one before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mNFCButton: LinearLayout
    lateinit var mHistoryButton: LinearLayout
    lateinit var mReportButton: LinearLayout
    lateinit var mSellerScan: LinearLayout
}
