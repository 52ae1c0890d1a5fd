/*
 * Hosts CashRegisterSyncFragment and sends the table identifier it collects to a cash register
 * server set in shared preferences. onCashRegisterSync reads the address and device, shows a
 * spinner dialog and queues the JSON request built by prepareRequest. getHeaders adds Basic
 * authentication from getCredentials at the moment the request is sent. Either outcome opens
 * ResultActivity with SUCCESS or ERROR, dismisses the dialog and finishes this activity. The
 * Volley queue is created on the first sync and stopped in onDestroy.
 */
package com.zenteria.bposmobile

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Base64
import android.util.Log
import android.view.Menu
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CashRegisterSyncActivity : AppCompatActivity(), CashRegisterSyncFragment.OnFragmentInteractionListener {

    var mDownloadProgress: ProgressDialog? = null
    private var mQueue: RequestQueue? = null
    private val LOG_TAG = CashRegisterSyncActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cash_register_sync)

        // The fragment is added only on first creation, because after a configuration change the
        // fragment manager restores it and a second add would stack a duplicate.
        if(savedInstanceState == null) {
            val cardNumber = intent.getStringExtra("cardNumber")
            supportFragmentManager.beginTransaction()
                .add(R.id.container, CashRegisterSyncFragment.newInstance(cardNumber)).commit()
        }

        // The dialog is cancelable, so the user can hide it while the request is still pending. A
        // late response still opens the result screen.
        mDownloadProgress = ProgressDialog(this).apply {
            setMessage(getString(R.string.process_dialog_message))
            setTitle(getString(R.string.process_dialog_title))
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
            setCancelable(true)
        }
    }

    /**
     * A non-null body makes Volley send a POST. For example, tableId "12" gives
     * {"table":"12","cards":[cardNumber],"device":device}.
     */
    private fun prepareRequest(url: String,device : String, cardNumber: String?, tableId: String) : JsonObjectRequest {

        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("table",tableId)
            jsonRequest.put("cards", JSONArray().put(cardNumber))
            jsonRequest.put("device",device)

        } catch (e : JSONException) {
            // If a put fails, the partly filled object is still sent.
            Log.e(LOG_TAG, "Error creating JSON request $e")
        }

        return object : JsonObjectRequest(url, jsonRequest, Response.Listener {
            showSuccess()
        }, Response.ErrorListener { error ->
            showError(error)
        }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                val creds = getCredentials()
                // Example: username "u" and password "p" give "u:p", which encodes to "Basic
                // dTpw". NO_WRAP keeps the header on one line.
                val auth = "Basic " + Base64.encodeToString(creds.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                headers["Content-Type"] = "application/json"
                headers["Authorization"] = auth
                return headers
            }
        }
    }

    /**
     * Missing preferences default to "", so the credentials become ":".
     */
    fun getCredentials() : String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val username = prefs.getString("cashreg_username", "")
        val password = prefs.getString("cashreg_password", "")
        return String.format("%s:%s", username, password)
    }

    override fun onCashRegisterSync(cardNumber: String?, tableId: String) {
        // One request queue serves every sync of this screen and stops with it.
        val queue = mQueue ?: Volley.newRequestQueue(this).also { mQueue = it }
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Strips leading and trailing control characters and spaces
        val url = prefs.getString("cashreg_address","")?.trim { it <= ' ' } ?: ""
        val device = prefs.getString("cashreg_device", "") ?: ""

        // The dialog is shown before queuing, so it stays up until one of the callbacks dismisses
        // it.
        mDownloadProgress?.show()
        queue.add(prepareRequest(url,device, cardNumber, tableId))
    }

    /**
     * The result screen is started before finish(), so the user lands there and not on the
     * previous screen. The receipt is empty on success.
     */
    private fun showSuccess() {
        val resultIntent = Intent(baseContext, ResultActivity::class.java)
        resultIntent.putExtra("title",getString(R.string.cashreg_sync_title))
        resultIntent.putExtra("receipt","")
        resultIntent.putExtra("operationResult",ResultFragment.SUCCESS)
        startActivity(resultIntent)
        mDownloadProgress?.dismiss()
        finish()
    }

    private fun showError(error: VolleyError) {
        val resultIntent = Intent(baseContext, ResultActivity::class.java)
        resultIntent.putExtra("title",getString(R.string.cashreg_sync_title))
        // The receipt text combines the generic connection error with the Volley detail on a new
        // line.
        resultIntent.putExtra("receipt",getString(R.string.connection_error)+"\n"+formatVolleyError(error))
        resultIntent.putExtra("operationResult",ResultFragment.ERROR)
        startActivity(resultIntent)
        mDownloadProgress?.dismiss()
        finish()
    }

    private fun formatVolleyError(error: VolleyError?) : String? {
        // Falls back to toString() when the error has no message; a null error yields "".
        return if (error == null) "" else error.message ?: error.toString()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returns true without inflating anything, so the menu has no items.
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // mQueue stays null if no sync was started, hence the safe call.
        mQueue?.stop()
    }
}
