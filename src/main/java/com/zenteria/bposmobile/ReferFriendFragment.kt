/*
 * Collects a referrer card number from a QR scan and a payment amount, checks them, and passes
 * them to the host activity together with this fragment's own card number from its arguments. The
 * scan button first checks camera permission. If permission is missing, it requests it, and a
 * grant re-enters the same scan path. The scan result comes back through onActivityResult, which
 * writes it into the referrer field. The continue button compares that field with the text
 * captured at inflation and reports through the listener attached in onAttach.
 */
package com.zenteria.bposmobile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.zxing.integration.android.IntentIntegrator

/**
 * A simple [Fragment] subclass.
 * Use the [ReferFriendFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ReferFriendFragment : Fragment() {

	/**
	 * Set in onAttach and cleared in onDetach, so a continue click while detached is dropped by
	 * the safe call.
	 */
	private var mListener: OnFragmentInteractionListener? = null
	private var mAmount: EditText? = null
	private var mReferrerCardNumber: TextView? = null
	/**
	 * Holds the referrer field's text from when the layout was inflated; continue treats that
	 * unchanged text as "no referrer scanned yet".
	 */
	private var mReferrerStub: String? = null

	/**
	 * Read on first use from the bundle built by newInstance; stays null when no arguments or no
	 * card number were given.
	 */
	private val mCardNumber: String? by lazy { arguments?.getString(ARG_CARD_NUMBER) }

	private val LOG_TAG = ReferFriendFragment::class.java.simpleName

	companion object {
		private val ARG_CARD_NUMBER = "cardNumber"

		/**
		 * Use this factory method to create a new instance of
		 * this fragment.
		 */
		fun newInstance(cardNumber: String?) : ReferFriendFragment {
			val fragment = ReferFriendFragment()
			val args = Bundle()
			args.putString(ARG_CARD_NUMBER, cardNumber)
			fragment.arguments = args
			return fragment
		}

		private val PERMISSION_REQUEST_CODE = 1
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
		: View? {

		// Inflate the layout for this fragment
		val view = inflater.inflate(R.layout.fragment_refer_friend, container, false)

		mAmount = view.findViewById<EditText>(R.id.amountEditText)
		// Reformats the amount on every edit and moves the cursor to the end.
		mAmount?.addTextChangedListener(object : TextWatcher {
			override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
				// The watcher detaches before setText and reattaches afterwards, because setText
				// fires onTextChanged again and would otherwise recurse without end.
				mAmount?.removeTextChangedListener(this)
				val s = Utilities.formatAmountString(sequence.toString())
				mAmount?.setText(s)
				mAmount?.setSelection(s.length)
				mAmount?.addTextChangedListener(this)
			}

			override fun afterTextChanged(s: Editable) {}

			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
		})

		mReferrerCardNumber = view.findViewById<TextView>(R.id.referrerCardNumber)
		// Captured before any scan can run, so it is the layout's initial text.
		mReferrerStub = mReferrerCardNumber!!.text.toString()

		val scanReferrerCardButton = view.findViewById<Button>(R.id.scanReferrerCard)
		scanReferrerCardButton.setOnClickListener( object : View.OnClickListener {
			override fun onClick(view: View) {
				startBarcodeScanner("QR_CODE_MODE")
			}
		})

		val continueButton = view.findViewById<Button>(R.id.continueButton)
		continueButton.setOnClickListener(object : View.OnClickListener{
			override fun onClick(view: View) {
				val referrerCardNumber = mReferrerCardNumber!!.text.toString()
				// The referrer text still equals the initial text, so no scan result has replaced
				// it.
				if (mReferrerStub == referrerCardNumber) {
					Toast.makeText(activity, R.string.referrer_card_input_error, Toast.LENGTH_LONG).show()
					return
				}

				val amountSource = mAmount!!.text.toString()
				// The amount is taken from the formatted text without its dot and parsed as an
				// integer; zero or a negative value is rejected with a toast.
				val amountString = Utilities.formatAmountStringWithoutDot(amountSource)
				val amount = amountString.toInt()
				if (amount <= 0) {
					Toast.makeText(getActivity(), R.string.amount_input_error, Toast.LENGTH_LONG).show()
					return
				}

				// Sends the fragment's own card number (possibly null), the scanned referrer text
				// and the parsed amount.
				mListener?.onReferFriendProcess(mCardNumber, referrerCardNumber, amount)
			}
		})

		return view
	}

	/**
	 * The host activity must implement OnFragmentInteractionListener; otherwise a
	 * ClassCastException naming the activity is thrown.
	 */
	override fun onAttach(activity: Activity) {
		super.onAttach(activity)
		try {
			mListener = activity as OnFragmentInteractionListener
		} catch (e: ClassCastException) {
			throw ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener")
		}
	}

	override fun onDetach() {
		mListener = null
		super.onDetach()
	}

	interface OnFragmentInteractionListener {
		fun onReferFriendProcess(cardNumber: String?, referCardNumber: String?, amount: Int)
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		// Only a single granted result for this request code restarts the scan; a denial leaves
		// the screen unchanged.
		if (requestCode == PERMISSION_REQUEST_CODE
			&& grantResults.size == 1
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			startBarcodeScanner("QR_CODE_MODE")
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {

		Log.d(LOG_TAG, "onActivityResult...")
		Log.d(LOG_TAG, "requestCode ${requestCode}")
		Log.d(LOG_TAG, "resultCode ${resultCode}")

		// A cancelled scan returns early and leaves the referrer field unchanged.
		if (resultCode == Activity.RESULT_CANCELED) {
			return
		}

		if (requestCode == IntentIntegrator.REQUEST_CODE) {
			val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)
			if (result != null) {
				val contents = result.contents
				mReferrerCardNumber!!.setText(contents)
			}
		}
	}

	private fun requestCameraPermission() {
		this.requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CODE)
	}

	private fun startBarcodeScanner(mode: String) {
		val activity = activity!!
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
			== PackageManager.PERMISSION_GRANTED) {

			try {
				// forSupportFragment routes the scan result back to this fragment's
				// onActivityResult; any exception while launching is only logged.
				val integrator = IntentIntegrator.forSupportFragment(this)
				integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
				integrator.setPrompt(resources.getString(R.string.action_scan))
				integrator.initiateScan()
			} catch (e: Exception) {
				Log.e(LOG_TAG, "Error starting zxing intent: $e")
			}
		} else {
			requestCameraPermission()
		}
	}
}
