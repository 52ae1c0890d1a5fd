/*
 * Drives a native card library through a fixed call sequence and turns its integer result codes
 * and receipt text into state the caller can read. Callers call open(), then one process or report
 * method, then read receipt or errorMessage, then close(). Each process method creates a library
 * transaction for the card and employee, runs one operation, copies the receipt on code 0 or the
 * error text otherwise, and closes the transaction. A static lock keeps adapters from using the
 * library at once: open() blocks on it until close(), while the background offline sender waits
 * only ten seconds.
 */
package com.zenteria.bposmobile

import android.content.Context
import android.util.Log
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * Each instance keeps only the outcome of its latest operation; the employee ID goes to every
 * CreateTransaction call and to the offline sender.
 */
class BPOSAdapter(private val mContext: Context, private val mEmployeeId: String?) {
    /**
     * Code of the latest library call; the process methods treat only 0 as success, while
     * makeReport accepts any non-negative value.
     */
    @Volatile
    private var mLastErrorCode: Int = 0
    /**
     * Set only on failure and never cleared, so after a later success it still holds the earlier
     * failure's text; check the returned code first.
     */
    private var mErrorMessage: String? = null
    /**
     * Set only on success and never cleared, so a failed call leaves the previous receipt in
     * place.
     */
    private var mReceipt: String? = null

    val errorMessage: String?
        get() = mErrorMessage

    val receipt: String?
        get() = mReceipt

    /**
     * Asks the library for the RRN of its last operation; any exception is logged and turned into
     * an empty string.
     */
    val lastRRN: String?
        get() {
            return try {
                getRRN()
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Unable to get RRN! $e")
                ""
            }
        }

    /**
     * Same pattern as lastRRN, but for the library's cancel RRN; a failure also yields an empty
     * string.
     */
    val lastRRNForCancel: String?
        get() {
            return try {
                getRRNForCancel()
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Unable to get RRN for cancel! $e")
                ""
            }
        }

    /**
     * Header, body and footer are joined with no separator. Every caller reads this before
     * CloseTransaction().
     */
    private val receiptText: String
        get() = getReceiptHeaderPtr() + getReceiptBodyPtr() + getReceiptFooterPtr()

    /**
     * Only logs; the native library is already loaded by the companion initializer before any
     * instance exists.
     */
    init {
        Log.d(LOG_TAG, "Create BPOSAdapter")
        Log.d(LOG_TAG, "Working Directory: ${mContext.filesDir.absolutePath}")
    }

    /**
     * Blocks with no timeout until no other holder has the lock, then points the library at the
     * app's files directory. The lock stays held even when initialisation returns a non-zero code,
     * so close() must still be called.
     */
    fun open(): Int {
        Log.d(LOG_TAG, "BPOSAdapter.open()")
        offlineProcess.lock()
        mLastErrorCode = BPOSInitPath(mContext.filesDir.absolutePath)
        return mLastErrorCode
    }

    /**
     * Frees library state, then releases the lock taken in open(), then starts a dump task with
     * the context.
     */
    fun close() {
        Log.d(LOG_TAG, "BPOSAdapter.close()")
        BPOSClean()
        offlineProcess.unlock()
        Utilities.MakeDumpTask().execute(this.mContext)
    }

    /**
     * The only operation that does not queue the offline sender afterwards. CloseTransaction runs
     * only when CreateTransaction returned 0; for example, a result of -2 skips BalanceProc and
     * stores the text for -2 in errorMessage.
     */
    fun processBalance(cardNumber: String?): Int {
        mLastErrorCode = CreateTransaction(cardNumber, mEmployeeId)
        if (mLastErrorCode == 0) {
            mLastErrorCode = BalanceProc()
            if (mLastErrorCode == 0) {
                mReceipt = this.receiptText
            } else {
                mErrorMessage = GetErrorMessage(mLastErrorCode)
            }
            CloseTransaction()
        } else {
            mErrorMessage = GetErrorMessage(mLastErrorCode)
        }

        return mLastErrorCode
    }

    /**
     * Builds bill.xml from the amount and pays it, passing spend to the library as 1 or 0. For
     * example, amount 150 with categoryCode NO_CATEGORY (-1) calls CreateAmountBill(150,
     * "bill.xml"), while categoryCode 3 calls CreateAmountBillCategorised(150, "bill.xml", 3).
     */
    fun processPayment(
            cardNumber: String?, amount: Int, spend: Boolean,
            categoryCode: Int): Int {
        mLastErrorCode = CreateTransaction(cardNumber, mEmployeeId)
        if (mLastErrorCode == 0) {
            if (categoryCode == NO_CATEGORY) {
                mLastErrorCode = CreateAmountBill(amount.toLong(), "bill.xml")
            } else {
                mLastErrorCode = CreateAmountBillCategorised(amount.toLong(), "bill.xml", categoryCode)
            }

            if (mLastErrorCode == 0) {
                mLastErrorCode = PaymentAndConfirmProc(if (spend) 1 else 0, "bill.xml")
                // Code -405 together with the server state ACTIVATION_REQUIRED triggers a simple
                // activation against the same bill, then one retry of the payment. Any other
                // failure, or a failed activation, falls through with its own code.
                if (mLastErrorCode != 0
                        && -405 == mLastErrorCode
                        && "ACTIVATION_REQUIRED" == getResponseStateCode()) {
                    mLastErrorCode = ActivationProc(SIMPLE_ACTIVATION, "bill.xml", 0, "", "")
                    if (mLastErrorCode == 0) {
                        mLastErrorCode = PaymentAndConfirmProc(if (spend) 1 else 0, "bill.xml")
                    }
                }
            }

            if (mLastErrorCode == 0) {
                mReceipt = this.receiptText
            } else {
                mErrorMessage = GetErrorMessage(mLastErrorCode)
            }

            CloseTransaction()
        } else {
            mErrorMessage = GetErrorMessage(mLastErrorCode)
        }
        // Queued whatever the outcome, even when no transaction could be created.
        sendOffline()

        return mLastErrorCode
    }

    /**
     * Same flow as the bill.xml variant, but the bill is the caller's JSON text written to
     * bill.jsn in private storage, replacing any earlier bill.jsn.
     */
    fun processPayment(cardNumber: String?,
                       spend: Boolean, jsonReceipt: String): Int {
        mLastErrorCode = CreateTransaction(cardNumber, mEmployeeId)
        if (mLastErrorCode == 0) {
            // A failed write leaves no bill.jsn, so the payment fails instead of running against
            // an earlier bill.
            createJsonFile(jsonReceipt, "bill.jsn")
            mLastErrorCode = PaymentAndConfirmProc(if (spend) 1 else 0, "bill.jsn")
            if (mLastErrorCode != 0
                    && -405 == mLastErrorCode
                    && "ACTIVATION_REQUIRED" == getResponseStateCode()) {
                mLastErrorCode = ActivationProc(SIMPLE_ACTIVATION, "bill.jsn", 0, "", "")
                if (mLastErrorCode == 0) {
                    mLastErrorCode = PaymentAndConfirmProc(if (spend) 1 else 0, "bill.jsn")
                }
            }

            if (mLastErrorCode == 0) {
                mReceipt = this.receiptText
            } else {
                mErrorMessage = GetErrorMessage(mLastErrorCode)
            }
            CloseTransaction()
        } else {
            mErrorMessage = GetErrorMessage(mLastErrorCode)
        }
        sendOffline()

        return mLastErrorCode
    }

    /**
     * The two bill-based types first build bill.xml from amount and stop with the bill's error
     * code if that fails. GIFT_CARD instead passes amount and bonusType straight to ActivationProc
     * with no bill file.
     */
    fun processActivation(cardNumber: String?, @ActivationType activationType: String?,
                          amount: Int, bonusType: String?,
                          referrerCardNum: String?): Int {
        mLastErrorCode = CreateTransaction(cardNumber, mEmployeeId)
        var createBillResult: Int
        if (mLastErrorCode == 0) {
            // If activationType is null or matches none of the three constants, no activation call
            // is made. The code then stays the 0 from CreateTransaction, and the receipt is read
            // as for a success.
            if (activationType != null) {
                when (activationType) {
                    SIMPLE_ACTIVATION -> {
                        createBillResult = CreateAmountBill(amount.toLong(), "bill.xml")
                        mLastErrorCode = if (createBillResult == 0) {
                            ActivationProc(SIMPLE_ACTIVATION, "bill.xml", 0, null, null)
                        } else {
                            createBillResult
                        }
                    }
                    // referrerCardNum is used only for this type.
                    REFER_A_FRIEND -> {
                        createBillResult = CreateAmountBill(amount.toLong(), "bill.xml")
                        mLastErrorCode = if (createBillResult == 0) {
                            ActivationProc(REFER_A_FRIEND, "bill.xml", 0, null,
                                    referrerCardNum)
                        } else {
                            createBillResult
                        }
                    }
                    GIFT_CARD -> mLastErrorCode = ActivationProc(GIFT_CARD, null, amount,
                            bonusType, null)
                    else -> {
                    }
                }
            }

            if (mLastErrorCode == 0) {
                mReceipt = this.receiptText
            } else {
                mErrorMessage = GetErrorMessage(mLastErrorCode)
            }
            CloseTransaction()
        } else {
            mErrorMessage = GetErrorMessage(mLastErrorCode)
        }
        sendOffline()

        return mLastErrorCode
    }

    /**
     * Deposits amount directly through the library; no bill file is created.
     */
    fun processDeposit(cardNumber: String?, amount: Int): Int {
        mLastErrorCode = CreateTransaction(cardNumber, mEmployeeId)
        if (mLastErrorCode == 0) {
            mLastErrorCode = DepositProc(amount)
            if (mLastErrorCode == 0) {
                mReceipt = this.receiptText
            } else {
                mErrorMessage = GetErrorMessage(mLastErrorCode)
            }
            CloseTransaction()
        } else {
            mErrorMessage = GetErrorMessage(mLastErrorCode)
        }
        sendOffline()

        return mLastErrorCode
    }

    /**
     * Refers to the earlier operation by rrn and passes a null return file.
     */
    fun processCashBack(cardNumber: String?, rrn: String?): Int {
        mLastErrorCode = CreateTransaction(cardNumber, mEmployeeId)
        if (mLastErrorCode == 0) {
            mLastErrorCode = CashBackProc(rrn, null)
            if (mLastErrorCode == 0) {
                mReceipt = this.receiptText
            } else {
                mErrorMessage = GetErrorMessage(mLastErrorCode)
            }
            CloseTransaction()
        } else {
            mErrorMessage = GetErrorMessage(mLastErrorCode)
        }
        sendOffline()

        return mLastErrorCode
    }

    /**
     * A non-empty jsonReceipt is written to cash_back.jsn and passed as the return file. Null or
     * empty text passes an empty file name instead, unlike the null the two-argument overload
     * sends.
     */
    fun processCashBack(cardNumber: String?,
                        rrn: String?, jsonReceipt: String?): Int {
        mLastErrorCode = CreateTransaction(cardNumber, mEmployeeId)
        if (mLastErrorCode == 0) {
            mLastErrorCode = if (jsonReceipt != null && jsonReceipt.isNotEmpty()) {
                createJsonFile(jsonReceipt, "cash_back.jsn")
                CashBackProc(rrn, "cash_back.jsn")
            } else {
                CashBackProc(rrn, "")
            }
            if (mLastErrorCode == 0) {
                mReceipt = this.receiptText
            } else {
                mErrorMessage = GetErrorMessage(mLastErrorCode)
            }
            CloseTransaction()
        } else {
            mErrorMessage = GetErrorMessage(mLastErrorCode)
        }
        sendOffline()

        return mLastErrorCode
    }

    /**
     * Passes the sum as a Long, together with the rrn of the earlier operation.
     */
    fun processCashBackSum(
            cardNumber: String?,
            rrn: String?, cashback_sum: Long): Int {
        mLastErrorCode = CreateTransaction(cardNumber, mEmployeeId)
        if (mLastErrorCode == 0) {
            mLastErrorCode = CashBackSumProc(rrn, cashback_sum)
            if (mLastErrorCode == 0) {
                mReceipt = this.receiptText
            } else {
                mErrorMessage = GetErrorMessage(mLastErrorCode)
            }
            CloseTransaction()
        } else {
            mErrorMessage = GetErrorMessage(mLastErrorCode)
        }
        sendOffline()

        return mLastErrorCode
    }

    /**
     * Passes rrn to the library's cancel operation for the card.
     */
    fun processCancel(cardNumber: String?,
                      rrn: String?): Int {
        mLastErrorCode = CreateTransaction(cardNumber, mEmployeeId)
        if (mLastErrorCode == 0) {
            mLastErrorCode = CancelProc(rrn)
            if (mLastErrorCode == 0) {
                mReceipt = this.receiptText
            } else {
                mErrorMessage = GetErrorMessage(mLastErrorCode)
            }
            CloseTransaction()
        } else {
            mErrorMessage = GetErrorMessage(mLastErrorCode)
        }
        sendOffline()

        return mLastErrorCode
    }

    /**
     * Sends code to the library's exchange operation for the card; no bill file is involved.
     */
    fun processExchange(cardNumber: String?, code: String?): Int {
        mLastErrorCode = CreateTransaction(cardNumber, mEmployeeId)
        if (mLastErrorCode == 0) {
            mLastErrorCode = ExchangeProc(code)
            if (mLastErrorCode == 0) {
                mReceipt = this.receiptText
            } else {
                mErrorMessage = GetErrorMessage(mLastErrorCode)
            }
            CloseTransaction()
        } else {
            mErrorMessage = GetErrorMessage(mLastErrorCode)
        }
        sendOffline()

        return mLastErrorCode
    }

    /**
     * No transaction is created here. Offline sending is queued first, then type 0 gives the
     * summary report and any other value the detailed one. Any non-negative code counts as
     * success, so a code of 5 still fetches the report text, while -1 logs the error and returns
     * an empty string; errorMessage is not updated.
     */
    fun makeReport(begin: String, end: String, type: Int): String {
        Log.d(LOG_TAG, "Make Report\nbegin=" + begin + "\nend=" + end + "\ntype=" + type)
        var report = ""
        sendOffline()
        mLastErrorCode = if (type == 0) GenerateSummaryReport(begin, end) else GenerateReport(begin, end)
        if (mLastErrorCode >= 0) {
            report = GetReportPtr()
        } else {
            Log.e(LOG_TAG, "Unable to make report: " + GetErrorMessage(mLastErrorCode))
        }

        return report
    }

    /**
     * Reads a file from the app's private storage, such as bill.jsn or cash_back.jsn written by
     * this class. An empty name returns at once, and any IOException, including a missing file,
     * yields an empty string.
     */
    fun getJsonFile(filename: String): String {
        if (filename == "") {
            return ""
        }
        var buffer = ""
        try {
            val inputStream = mContext.openFileInput(filename)
            val inputStreamReader = InputStreamReader(inputStream)
            // the whole file, however long; the reader is closed after it
            buffer = inputStreamReader.use { it.readText() }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return buffer
    }

    /**
     * Each call queues a new task; the single-thread executor runs them one after another, so at
     * most one task runs at a time.
     */
    private fun sendOffline() {
        executor.execute(SendOfflineTask(mContext, mEmployeeId))
    }

    /**
     * Writes content with the platform default charset and replaces any existing file of that
     * name.
     */
    private fun createJsonFile(content: String, filename: String) {
        try {
            val outputStream = mContext.openFileOutput(filename, Context.MODE_PRIVATE)
            val outputStreamWriter = OutputStreamWriter(outputStream)
            outputStreamWriter.use {
                it.write(content)
                it.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // no stale or partial file is left for the library to read
            mContext.deleteFile(filename)
        }
    }

    /**
     * The external functions below are implemented in the native library loaded by the companion
     * initializer; the methods above read their integer results as status codes and get the text
     * from GetErrorMessage.
     */
    external fun BPOSInitPath(path: String?): Int

    external fun BPOSClean(): Int

    external fun ActivationProc(activation_type: String, bill_file: String?, amount: Int, type: String?, refer_card_num: String?): Int

    external fun BalanceProc(): Int

    external fun CancelProc(rrn: String?): Int

    external fun CashBackProc(rrn: String?, cashback_file: String?): Int

    external fun CashBackSumProc(rrn: String?, cashback_sum: Long): Int

    /**
     * Called after every CreateTransaction that returned 0, once the receipt has been copied.
     */
    external fun CloseTransaction(): Int

    external fun CreateAmountBill(amount: Long, fileName: String): Int

    external fun CreateAmountBillCategorised(amount: Long, fileName: String, category: Int): Int

    external fun CreateTransaction(card_num: String?, employeeId: String?): Int

    external fun DepositProc(amount: Int): Int

    external fun ExchangeProc(token: String?): Int

    external fun GetErrorMessage(err: Int): String

    external fun GenerateReport(begin_time: String, end_time: String): Int

    external fun GenerateSummaryReport(begin_time: String, end_time: String): Int

    /**
     * Header, body and footer are read only through receiptText.
     */
    external fun getReceiptBodyPtr(): String

    external fun getReceiptFooterPtr(): String

    external fun getReceiptHeaderPtr(): String

    external fun GetReportPtr(): String

    /**
     * spend is passed as 1 for true and 0 for false.
     */
    external fun PaymentAndConfirmProc(spend: Int, bill_file: String): Int

    external fun SendOfflinePayments(): Int

    external fun getResponseStateCode(): String

    external fun bposGetTime(): String

    /**
     * Marks the activationType parameter; with SOURCE retention it is dropped at compile time, and
     * nothing here checks values against it.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class ActivationType

    /**
     * Runs on the executor thread with its own adapter instance, so it never touches the receipt
     * or error state of the adapter that queued it.
     */
    private class SendOfflineTask internal constructor(private val context: Context, employeeId: String?) : Runnable {
        /**
         * Lazy creation builds the adapter on first use inside run, which can be the finally block
         * when the lock was never acquired.
         */
        private val adapter: BPOSAdapter by lazy { BPOSAdapter(context, employeeId) }

        override fun run() {
            var closeTransaction = false
            var locked = false
            try {
                // Waits up to ten seconds. A foreground adapter that holds the lock from open() to
                // close() longer than that makes this run log and give up without sending.
                if (offlineProcess.tryLock(10, TimeUnit.SECONDS)) {
                    locked = true
                    Log.d(LOG_TAG, ("BPOSAdapter.open() offline at " + adapter.bposGetTime()).trimIndent())
                    // Initialises the library directly rather than through open(), since the lock
                    // is already held from tryLock above.
                    val resultInitPath = adapter.BPOSInitPath(context.filesDir.absolutePath)
                    if (resultInitPath == 0) {
                        adapter.SendOfflinePayments()
                        // Set only after successful initialisation, so BPOSClean runs only for
                        // library state this task set up.
                        closeTransaction = true
                    } else {
                        Log.e(LOG_TAG, "Offline send was not processed because of library error "
                                + adapter.GetErrorMessage(resultInitPath) + " (" + resultInitPath + ")")
                    }
                } else {
                    Log.e(LOG_TAG, "Offline send is still running!")
                }
            } catch (ex: Exception) {
                Log.e(LOG_TAG, "Offline send was interrupted by exception!$ex")
            } finally {
                Log.d(LOG_TAG, ("BPOSAdapter.close() offline at " + adapter.bposGetTime()).trimIndent())
                if (closeTransaction) {
                    adapter.BPOSClean()
                }
                // release the lock only if this task acquired it
                if (locked) {
                    offlineProcess.unlock()
                }
            }
        }
    }

    companion object {
        /**
         * Tag for every log line in the class.
         */
        private val LOG_TAG = BPOSAdapter::class.java.simpleName

        const val SIMPLE_ACTIVATION = "SIMPLE_ACTIVATION"
        const val REFER_A_FRIEND = "REFER_A_FRIEND"
        const val GIFT_CARD = "GIFT_CARD"

        const val NO_CATEGORY = -1

        private val offlineProcess = ReentrantLock()
        /**
         * One worker thread for the whole process, shared by all adapters.
         */
        private val executor = Executors.newSingleThreadExecutor()
        /**
         * Maps server response state names, such as ACTIVATION_REQUIRED compared against
         * getResponseStateCode(), to display text.
         */
        private val RESPONSE_STATES: MutableMap<String, String>

        /**
         * isLocked reports any holder, so this is also true while a foreground adapter sits
         * between open() and close().
         */
        val isSendOfflineInProcess: Boolean
            get() = offlineProcess.isLocked

        /**
         * Static native functions behind lastRRN and lastRRNForCancel.
         */
        external fun getRRN(): String

        external fun getRRNForCancel(): String

        /**
         * Runs once when the class is initialised, loading the native library before any external
         * function can be called.
         */
        init {
            System.loadLibrary("abpos")

            RESPONSE_STATES = HashMap()
            RESPONSE_STATES["OK"] = "ошибок нет"
            RESPONSE_STATES["INTERNAL_ERROR"] = "ошибка на сервере"
            RESPONSE_STATES["REQUEST_NOT_FOUND"] = "запрос не найден"
            RESPONSE_STATES["REQUEST_PARSING_ERROR"] = "ошибка запроса"
            RESPONSE_STATES["UNSUPPORTED_PROTOCOL_VERSION"] = "версия протокола не поддерживается"
            RESPONSE_STATES["UNKNOWN_TERMINAL"] = "терминал не найден в базе"
            RESPONSE_STATES["LOCKED_TERMINAL"] = "терминал заблокирован"
            RESPONSE_STATES["ACTIVATION_REQUIRED"] = "требуется активация карты"
            RESPONSE_STATES["LOCKED_CARD"] = "карта заблокирована"
            RESPONSE_STATES["CARD_NOT_FOUND"] = "карта не найдена в базе"
            RESPONSE_STATES["CARD_NUMBER_INCORRECT"] = "неверный номер карты"
            RESPONSE_STATES["ALREADY_ACTIVATED"] = "карта уже активирована"
            RESPONSE_STATES["INCORRECT_BILL"] = "ошибка в чеке"
            RESPONSE_STATES["UNPROCESSED_BILL"] = "чек не обработан на сервере"
            RESPONSE_STATES["BILL_NOT_FOUND"] = "чек не найден"
            RESPONSE_STATES["UNKNOWN_CASH_BACK_TYPE"] = "неизвестный вид возврата"
            RESPONSE_STATES["UNKNOWN_USER"] = "указанный код сотрудника не зарегистрирован в системе"
            RESPONSE_STATES["INCORRECT_TOKEN"] = "неверный код для замены карты"
        }
    }
}
