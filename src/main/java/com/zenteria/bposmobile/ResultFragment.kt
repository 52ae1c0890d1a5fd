/*
 * Shows the outcome of an operation: a title, a green or red result badge, the receipt text in a
 * WebView, and an optional return_to_kassa_btn button. Every input arrives through the arguments
 * Bundle built by one of the two newInstance factories. The lazy properties read those inputs on
 * first use, which is inside onCreateView. The button is shown only when a response package string
 * was supplied. Pressing it calls restartApp on the hosting ResultActivity, then starts an Intent
 * whose action is that string.
 */
package com.zenteria.bposmobile

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringDef
import androidx.fragment.app.Fragment
import com.zenteria.bposmobile.services.ApiService

class ResultFragment : Fragment() {
    /**
     * Source-only string annotation, so lint checks that annotated parameters get SUCCESS, ERROR
     * or HIDE; nothing is checked at runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    @StringDef(SUCCESS, ERROR, HIDE)
    annotation class OperationResult

    /**
     * Each of these lazy values reads the arguments Bundle once, on first access, and is null when
     * the key or the Bundle is missing.
     */
    private val mTitle: String? by lazy { arguments?.getString(ARG_TITLE) }

    private val mReceiptText: String? by lazy { arguments?.getString(ARG_RECEIPT_TEXT) }

    private val mOperationResult: String? by lazy {
        arguments?.getString(ARG_OPERATION_RESULT)
    }

    /**
     * Falls back to an empty string when the key is absent, as with the three-argument
     * newInstance, so the button check below needs no null handling.
     */
    private val mResponsePackage: String by lazy { arguments?.getString(ApiService.RESPONSE_PACKAGE, "") ?: "" }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_result, container, false)

        rootView.findViewById<TextView>(R.id.titleText).text = mTitle

        val operationResult = rootView.findViewById<TextView>(R.id.operationResult)
        // Only the SUCCESS and ERROR strings show the badge; HIDE, null or any other string hides
        // it and removes its space.
        when (mOperationResult) {
            SUCCESS -> {
                operationResult.visibility = View.VISIBLE
                operationResult.setBackgroundResource(R.drawable.green_round)
                operationResult.setText(R.string.operation_success)
            }
            ERROR -> {
                operationResult.visibility = View.VISIBLE
                operationResult.setBackgroundResource(R.drawable.red_round)
                operationResult.setText(R.string.operation_error)
            }
            else -> operationResult.visibility = View.GONE
        }

        val receiptWebView = rootView.findViewById<WebView>(R.id.receiptWebView)
        // htmlEncode escapes the receipt so its characters are not read as markup, and the pre tag
        // keeps its spacing and line breaks as they are.
        receiptWebView.loadDataWithBaseURL("", "<pre>" + TextUtils.htmlEncode(mReceiptText.toString()) + "</pre>", "text/html", "UTF-8", "")

        // With an empty package the button's visibility is left as the layout defines it and it
        // gets no click listener.
        if (mResponsePackage.isNotEmpty()) {
            rootView.findViewById<Button>(R.id.return_to_kassa_btn).apply {
                visibility = View.VISIBLE
                setOnClickListener { openKassa() }
            }
        }

        return rootView
    }

    /**
     * The host must be a ResultActivity, because the cast throws otherwise and only
     * ActivityNotFoundException is caught.
     */
    private fun openKassa() {
        try {
            (requireActivity() as ResultActivity).restartApp()
            // The stored string is used as the Intent action; if no activity handles it, the catch
            // below shows a short toast instead.
            val intent: Intent = Intent(mResponsePackage)
            requireActivity().startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), "Не удалось перейти обратно в кассу", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        private val ARG_TITLE = "title"
        private val ARG_RECEIPT_TEXT = "receiptText"
        private val ARG_OPERATION_RESULT = "operationResult"
        const val SUCCESS = "success"
        const val ERROR = "error"
        const val HIDE = "hide"

        /**
         * Normalizes any string to one of the three constants, for example "error" gives ERROR and
         * "done" falls through to HIDE.
         */
        @OperationResult
        fun toOpRes(@OperationResult operationResultStr: String): String {
            return when {
                SUCCESS == operationResultStr -> SUCCESS
                ERROR == operationResultStr -> ERROR
                HIDE == operationResultStr -> HIDE
                else -> HIDE
            }
        }

        /**
         * Leaves the response package unset, so mResponsePackage becomes "" and no return button
         * is shown.
         */
        fun newInstance(
            title: String?,
            receiptText: String?,
            @OperationResult operationResult: String?
        ): ResultFragment {
            val fragment = ResultFragment()
            val args = Bundle()
            args.putString(ARG_TITLE, title)
            args.putString(ARG_RECEIPT_TEXT, receiptText)
            args.putString(ARG_OPERATION_RESULT, operationResult)
            fragment.arguments = args
            return fragment
        }

        /**
         * Stores the package under ApiService.RESPONSE_PACKAGE, the same key mResponsePackage
         * reads back.
         */
        fun newInstance(
            title: String?,
            receiptText: String?,
            @OperationResult operationResult: String?,
            responsePackage: String?
        ): ResultFragment {
            val fragment = ResultFragment()
            val args = Bundle()
            args.putString(ARG_TITLE, title)
            args.putString(ARG_RECEIPT_TEXT, receiptText)
            args.putString(ARG_OPERATION_RESULT, operationResult)
            args.putString(ApiService.RESPONSE_PACKAGE, responsePackage)
            fragment.arguments = args
            return fragment
        }
    }
}
