/*
 * Shows the outcome of an operation through ResultFragment and lets the user email the receipt.
 * onCreate reads the title, receipt, response package and operation result from the launching
 * intent; the operation result is required, and a missing one throws at once. A non-empty response
 * package picks a different fragment factory call and also makes Back and Up relaunch the app
 * instead of just closing this screen. The email action chooses the recipient by result: on ERROR
 * the company address with dump files attached, otherwise the address saved in preferences.
 */
package com.zenteria.bposmobile

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.zenteria.bposmobile.services.ApiService

class ResultActivity : AppCompatActivity() {
    private var mReceipt: String? = null
    private var mResponsePackage: String? = null
    private var mTitle: String? = null
    private lateinit var mOpResult: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)

        mTitle = intent.getStringExtra("title")
        mReceipt = intent.getStringExtra("receipt")
        mResponsePackage = intent.getStringExtra(ApiService.RESPONSE_PACKAGE)
        // Converted through ResultFragment.toOpRes so it can be compared with ResultFragment.ERROR
        // when the email action runs.
        mOpResult = ResultFragment.toOpRes(intent.getStringExtra("operationResult")!!)

        // After recreation the fragment manager restores the existing fragment, so adding it again
        // here would stack a second copy.
        if (savedInstanceState == null) {
            var resultFragment = ResultFragment.newInstance(mTitle, mReceipt, mOpResult)
            // A null or empty response package keeps the three-argument instance; only a non-empty
            // one is passed to the fragment.
            if (mResponsePackage != null && mResponsePackage!!.isNotEmpty()) {
                resultFragment = ResultFragment.newInstance(mTitle, mReceipt, mOpResult, mResponsePackage)
            }

            supportFragmentManager.beginTransaction()
                .add(R.id.result_container, resultFragment)
                .commit()
        }
    }

    override fun onBackPressed() {
        // Uses the same non-empty test as onCreate, so Back relaunches the app exactly when the
        // response package was shown.
        if (mResponsePackage != null && mResponsePackage!!.isNotEmpty()) {
            restartApp()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_result, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_email) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "plain/text"
            // trimIndent drops the blank first and last lines of the raw string, so the body is
            // the receipt, one blank line, then the service info.
            val receipt = this.mReceipt + """


                Service Info: ${Utilities.getServiceInfo(this)}
                """.trimIndent()
            val email: String
            if (mOpResult == ResultFragment.ERROR) {
                email = resources.getString(R.string.company_email)
                // The dump files are copied first; the file from getFile4Send is then attached
                // only when its Uri is non-null.
                Utilities.CopyDumpFiles4Send(this)
                val uri = Uri.fromFile(Utilities.getFile4Send())
                if (uri != null) intent.putExtra(Intent.EXTRA_STREAM, uri)
            } else {
                val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
                // With no saved address the default "" is used, so the recipient list holds one
                // empty string.
                email = sharedPrefs.getString("email", "").toString()
            }
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            // Subject is the app name, the saved retail network name (empty if unset) and the
            // fixed result subject text.
            intent.putExtra(
                Intent.EXTRA_SUBJECT,
                "${resources.getString(R.string.app_name)}, ${
                    PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("retailNetworkName", "")
                }. ${resources.getString(R.string.company_email_subject_result)}"
            )
            intent.putExtra(Intent.EXTRA_TEXT, receipt)
            startActivity(intent)
            return true
        } else if (id == android.R.id.home) {
            // Up also relaunches the app, then still falls through to the base handler.
            restartApp()
        }
        return super.onOptionsItemSelected(item)
    }

    fun restartApp() {
        // Both app context reads assume App.appContext was set; a null value throws here, while a
        // missing launch intent just skips the relaunch.
        val context: Context = App.appContext!!
        val packageManager: PackageManager = context.getPackageManager()
        val intent: Intent? = packageManager.getLaunchIntentForPackage(App.appContext!!.packageName)
        // Relaunch the app in a fresh task
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }
    }
}
