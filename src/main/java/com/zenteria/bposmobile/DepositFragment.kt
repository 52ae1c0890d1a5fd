/*
 * Collects a deposit amount for the card number passed in the arguments and hands both to the
 * hosting activity. The amount field is reformatted by Utilities on each keystroke. The continue
 * button parses the field and reports to the activity only for a positive amount. The activity
 * becomes the listener in onAttach and is cleared in onDetach, so clicks after detaching reach no
 * one.
 */
package com.zenteria.bposmobile

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment

class DepositFragment : Fragment() {
    private var mAmount: EditText? = null
    private var mListener: OnFragmentInteractionListener? = null
    /**
     * Read lazily from the argument bundle set by newInstance, so it is null if the fragment was
     * built without that method.
     */
    private val mCardNumber: String? by lazy { arguments?.getString(ARG_CARD_NUMBER) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_deposit, container, false)
        mAmount = root.findViewById<EditText>(R.id.amountEditText)
        // Установить обработчик ввода в поле Сумма
        mAmount?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // The watcher is removed before setText and added back after it, because setText would
            // otherwise fire this callback again and recurse. The cursor is then moved to the end
            // of the formatted text.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Удалить обработчик для корректного вывода
                mAmount?.removeTextChangedListener(this)
                // Форматировать число
                val amountStringFormated: String = Utilities.formatAmountString(s.toString())
                mAmount?.setText(amountStringFormated)
                mAmount?.setSelection(amountStringFormated.length) // перевести курсор в конец строки
                // Вернуть обработчик для отслеживания ввода
                mAmount?.addTextChangedListener(this)
            }

            override fun afterTextChanged(s: Editable) {}
        })
        val continueButton = root.findViewById<Button>(R.id.continueButton)
        continueButton.setOnClickListener(View.OnClickListener { // Событие при нажатии на кнопку "Продолжить"
            // Получить сумму пополнения
            val amountString: String = Utilities.formatAmountStringWithoutDot(mAmount!!.text.toString())
            var amount: Int = amountString.toInt()
            // Only a positive amount goes to the listener; zero or a negative value shows the
            // input error toast instead.
            if (amount > 0) {
                // Все данные введены правильно, переходим к пополнению карты
                mListener?.onDepositProcess(mCardNumber, amount)
            } else {
                // Некорректно введены данные
                Toast.makeText(activity, R.string.amount_input_error, Toast.LENGTH_LONG).show()
            }
        })
        return root
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume, so the title comes back when this fragment returns to the
        // foreground.
        activity?.setTitle(R.string.operation_deposit)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        try {
            // A failed cast is rethrown with a message naming the activity that lacks the
            // interface.
            mListener = activity as OnFragmentInteractionListener?
        } catch (e: ClassCastException) {
            throw ClassCastException(
                "$activity must implement OnFragmentInteractionListener"
            )
        }
    }

    override fun onDetach() {
        mListener = null
        super.onDetach()
    }

    interface OnFragmentInteractionListener {
        fun onDepositProcess(cardNumber: String?, amount: Int)
    }

    companion object {
        private const val ARG_CARD_NUMBER = "cardNumber"

        /**
         * The card number is kept in the arguments bundle, which the framework restores when it
         * recreates the fragment.
         */
        fun newInstance(cardNumber: String?): DepositFragment {
            val fragment = DepositFragment()
            val args = Bundle()
            args.putString(ARG_CARD_NUMBER, cardNumber)
            fragment.arguments = args
            return fragment
        }
    }
}
