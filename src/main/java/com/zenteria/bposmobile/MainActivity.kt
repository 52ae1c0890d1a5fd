/*
 * Main screen that turns button presses from MainFragment and AdminFragment into barcode scans,
 * NFC reads and other screens. A scanned card number is then routed according to the current
 * application mode. An action that needs camera, storage or phone-state permission either runs at
 * once or asks for the permission with its own request code. onRequestPermissionsResult maps that
 * code back to the same action. Scan and NFC results arrive in onActivityResult and go to
 * handleCardNumber, which dispatches on mAppMode. The admin screen is a back-stack fragment, and
 * the Up arrow follows the back stack.
 */
package com.zenteria.bposmobile

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NavUtils
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.google.zxing.integration.android.IntentIntegrator

class MainActivity : AppCompatActivity(), FragmentManager.OnBackStackChangedListener,
    MainFragment.MainFragmentCallback, AdminFragment.MainFragmentCallback {
    private val LOG_TAG = MainActivity::class.java.simpleName
    /**
     * Decides what handleCardNumber does with a number: HISTORY, BPOS, SELLER or CASHREG, and any
     * other value does nothing. It is loaded from the application_mode preference, defaulting to
     * HISTORY, and is briefly set to SELLER for a cashier scan.
     */
    var mAppMode: String? = null // Current Application Mode;

    // Barcodes formats supported.
    private val oDesiredFormats = listOf(
        "PDF_417", "QR_CODE",
        "DATA_MATRIX", "UPC_A", "UPC_E",
        "EAN_8", "EAN_13", "RSS_14",
        "UPC_A", "UPC_E", "EAN_8",
        "EAN_13", "CODE_39", "CODE_93",
        "CODE_128", "ITF", "RSS_14",
        "RSS_EXPANDED"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // MainFragment is placed only on first creation. After recreation the fragment manager
        // restores whatever was in main_container, including an admin fragment on the back stack.
        if (null == savedInstanceState) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.main_container, MainFragment())
                .commit()
        }
        // shouldDisplayHomeUp corrects this right away, so the arrow only shows when the back
        // stack has entries.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportFragmentManager.addOnBackStackChangedListener(this)
        shouldDisplayHomeUp()

        // Initialize default values if not set.
        PreferenceManager.setDefaultValues(this@MainActivity, R.xml.preferences, false)
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
        val sharedPreferencesEditor = sharedPreferences.edit()
        // getString returns "" for a missing key, so both missing and empty values get filled: the
        // device name from Build.MODEL and the card number "9". One apply saves both.
        if (sharedPreferences.getString("cashreg_device", "") == "") {
            sharedPreferencesEditor.putString("cashreg_device", Build.MODEL)
        }
        if (sharedPreferences.getString("cashreg_card", "") == "") {
            sharedPreferencesEditor.putString("cashreg_card", "9")
        }
        sharedPreferencesEditor.apply()
        mAppMode = PreferenceManager.getDefaultSharedPreferences(this@MainActivity).getString("application_mode", "HISTORY")
        //Configuration Load
        if (ContextCompat.checkSelfPermission(
                this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            ConfigurationProcess()
        } else {
            requestExternalStoragePermission(PERMISSION_EXTSTOR_REQUEST_CODE_1)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onResume() {
        super.onResume()
        // The mode is re-read on every resume so that a change made in settings takes effect.
        // Android delivers onActivityResult before onResume, so a SELLER mode set for a scan is
        // still in place when that scan's result is handled.
        mAppMode = PreferenceManager.getDefaultSharedPreferences(this@MainActivity).getString("application_mode", "HISTORY")
        BPOSConfig.onUpdateDelState(this@MainActivity)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Home reaches this before onSupportNavigateUp, so Up pops the admin screens here.
                if (supportFragmentManager.backStackEntryCount > 0) return onSupportNavigateUp()
                // This runs only with an empty back stack, meaning the main screen itself is
                // showing.
                NavUtils.navigateUpFromSameTask(this)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Update home button when the back stack changes.
    override fun onBackStackChanged() {
        shouldDisplayHomeUp()
    }

    /**
     * Each request code resumes the action that asked for it. The size checks skip an interrupted
     * request, whose arrays are empty. Codes 4 and 5 require both storage and phone-state
     * permission to be granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_CAMERA_REQUEST_CODE && grantResults.size == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // mAppMode has not changed since the request, so the scan runs in the mode that
                // was configured.
                startBarcodeScanner(mAppMode)
            }
        } else if (requestCode == PERMISSION_EXTSTOR_REQUEST_CODE_1 && grantResults.size == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ConfigurationProcess()
            }
        } else if (requestCode == PERMISSION_EXTSTOR_REQUEST_CODE_2 && grantResults.size == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(Intent(baseContext, SettingsActivity::class.java))
            }
        } else if (requestCode == PERMISSION_EXTSTOR_STATE_REQUEST_CODE_1 && grantResults.size == 2) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                startActivity(Intent(this, ReportActivity::class.java))
            }
        } else if (requestCode == PERMISSION_EXTSTOR_STATE_REQUEST_CODE_2 && grantResults.size == 2) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(this, BPOSActivity::class.java)
                // The card number was stored by handleCardNumber before the request was made. It
                // is cleared once BPOSActivity has been started.
                intent.putExtra("cardNumber", card_for_bpos_after_permission)
                startActivity(intent)
                card_for_bpos_after_permission = ""
            }
        } else if (requestCode == PERMISSION_CAMERA_REQUEST_CODE_SELLER && grantResults.size == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startBarcodeScanner("SELLER")
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Holds a card number while permission request code 5 is pending. It is read and cleared only
     * when that request is granted.
     */
    var card_for_bpos_after_permission: String? = null
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        Log.d(LOG_TAG, "onActivityResult...")
        Log.d(LOG_TAG, "requestCode $requestCode")
        Log.d(LOG_TAG, "resultCode $resultCode")
        // A cancelled scan or NFC read is dropped without any message.
        if (resultCode == RESULT_CANCELED) {
            // handle cancel
            return
        }
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // parseActivityResult may return null, and its contents may be null. Either case
            // reaches handleCardNumber as null and shows the scan-error toast.
            val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)
            if (result == null) {
                handleCardNumber(null, false)
            } else {
                handleCardNumber(result.contents, false)
            }
        } else if (requestCode == NFCActivity.NFC_REQUEST_CODE) {
            // NFCActivity returns the card number as the intent's data string. The !! assumes a
            // non-cancelled result always carries an intent.
            val card_number = intent!!.dataString // result of NFC activity
            handleCardNumber(card_number, true)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        Log.v(LOG_TAG, "Back stack popped")
        // The pop is queued rather than run at once. onBackStackChanged then hides the Up arrow,
        // and true is returned even when nothing was popped.
        supportFragmentManager.popBackStack()
        return true
    }

    private fun shouldDisplayHomeUp() {
        // For example, opening the admin screen makes the count 1 and shows the arrow; popping it
        // makes the count 0 and hides the arrow again.
        val canback = supportFragmentManager.backStackEntryCount > 0
        supportActionBar!!.setDisplayHomeAsUpEnabled(canback)
    }

    /**
     * buttonID is compared with each constant in a separate if, so every matching block runs.
     */
    override fun onButtonClick(buttonID: String) {
        // BPOS button
        if (MainFragment.BPOS_BUTTON == buttonID) {
            // No BPOS scan starts while offline sending is in progress; the user gets a toast
            // instead.
            if (BPOSAdapter.isSendOfflineInProcess) {
                Toast.makeText(this, R.string.sending_offline_in_progress, Toast.LENGTH_LONG).show()
                return
            }
            startBarcodeScanner(mAppMode)
        }
        // NFC button
        if (MainFragment.NFC_BUTTON == buttonID) {
            val intent = Intent(this, NFCActivity::class.java)
            // The read comes back through onActivityResult under NFC_REQUEST_CODE.
            startActivityForResult(intent, NFCActivity.NFC_REQUEST_CODE)
        }
        // History button
        if (MainFragment.HISTORY_BUTTON == buttonID) {
            startActivity(Intent(this, HistoryActivity::class.java))
        }
        // Report Button
        if (MainFragment.REPORT_BUTTON == buttonID) {
            // Reports need both storage and phone-state permission. If either is missing, both are
            // requested with code 4.
            if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                startActivity(Intent(this, ReportActivity::class.java))
            } else {
                requestExternalStorageStatePermission(PERMISSION_EXTSTOR_STATE_REQUEST_CODE_1)
            }
        }
        // Cashier start
        if (MainFragment.SELLER_BUTTON == buttonID) {
            // A cashier scan stores the scanned code as the cash-register card instead of using
            // the configured mode.
            startBarcodeScanner("SELLER")
        }
        // Admin button
        if (MainFragment.ADMIN_MENU_BUTTON == buttonID) {
            val passwordView = View.inflate(this@MainActivity, R.layout.password_input, null)
            val password = PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                .getString("password", "")
            // When the stored password is empty, which is the getString fallback, the admin screen
            // opens without a prompt. Otherwise a dialog compares the typed text, and a mismatch
            // only shows a toast.
            if (password != "") {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle(R.string.password_input_prompt)
                    .setView(passwordView)
                    .setPositiveButton("Ok") { dialog, which ->
                        val input = passwordView.findViewById<EditText>(R.id.password)
                        if (password == input.text.toString()) {
                            // The admin fragment is added to the back stack under "admin", so Up
                            // or Back returns to MainFragment and the Up arrow appears.
                            supportFragmentManager.beginTransaction()
                                .addToBackStack("admin")
                                .replace(R.id.main_container, AdminFragment.newInstance())
                                .commit()
                        } else {
                            Toast.makeText(baseContext, R.string.wrong_password, Toast.LENGTH_LONG).show()
                        }
                    }
                    .setNegativeButton("Cancel") { dialog, id -> }
                    .show()
            } else {
                supportFragmentManager.beginTransaction()
                    .addToBackStack("admin")
                    .replace(R.id.main_container, AdminFragment.newInstance())
                    .commit()
            }
        }
        // About
        if (MainFragment.ABOUT_BUTTON == buttonID) {
            startActivity(Intent(this, AboutActivity::class.java))
        }
        // Settings button
        if (AdminFragment.SETTINGS_BUTTON == buttonID) {
            // Settings need storage permission. If it is missing, request code 3 is used, and the
            // grant handler opens SettingsActivity.
            if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startActivity(Intent(baseContext, SettingsActivity::class.java))
            } else {
                requestExternalStoragePermission(PERMISSION_EXTSTOR_REQUEST_CODE_2)
            }
        }
        // Log
        if (AdminFragment.LOG_BUTTON == buttonID) {
            startActivity(Intent(this, LogActivity::class.java))
        }
        // Files
        if (AdminFragment.FILE_MANAGER_BUTTON == buttonID) {
            startActivity(Intent(this, FileManagerActivity::class.java))
        }
    }

    private fun requestCameraPermission(requestCode: Int) {
        ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.CAMERA), requestCode)
    }

    private fun requestExternalStoragePermission(request: Int) {
        ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request)
    }

    private fun requestExternalStorageStatePermission(request: Int) {
        ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE), request)
    }

    /**
     * All scans start here. Without camera permission, the request uses code 7 for SELLER and code
     * 1 otherwise, so the grant handler restarts the same kind of scan. mAppMode is overwritten
     * only once the scan actually launches, so handleCardNumber sees the mode of the scan that
     * produced the number.
     */
    private fun startBarcodeScanner(AppMode: String?) {
        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            try {
                // Start scanning using the zxing barcode Scanner...
                val oIntegrator = IntentIntegrator(this@MainActivity)
                oIntegrator.setDesiredBarcodeFormats(oDesiredFormats)
                mAppMode = AppMode
                oIntegrator.setPrompt(
                    resources.getString(
                        if (AppMode == "SELLER") R.string.you_code else R.string.action_scan))
                Toast.makeText(this, R.string.scan_flash_info, Toast.LENGTH_LONG).show()
                oIntegrator.initiateScan()
            } catch (ex: Exception) {
                // Launch Failed.
                Log.e(LOG_TAG, "Error starting zxing intent: $ex")
            }
        } else { // no camera permission
            requestCameraPermission(if (AppMode == "SELLER") PERMISSION_CAMERA_REQUEST_CODE_SELLER else PERMISSION_CAMERA_REQUEST_CODE)
        }
    }

    /**
     * A null number, from a failed scan or empty contents, only shows an error toast. A null or
     * unknown mode ignores the number. Only the BPOS branch uses fromNFC.
     */
    private fun handleCardNumber(cardNumber: String?, fromNFC: Boolean) {
        if (cardNumber != null) {
            Log.d(LOG_TAG, "cardNumber $cardNumber")
            if (mAppMode != null) {
                when (mAppMode) {
                    "HISTORY" -> {
                        val intent = Intent(this, SaveHistoryActivity::class.java)
                        intent.putExtra("cardNumber", cardNumber)
                        startActivity(intent)
                    }
                    "BPOS" -> {
                        // BPOS needs storage and phone-state permission. Without them, the card is
                        // kept in card_for_bpos_after_permission and code 5 is requested. On
                        // grant, onRequestPermissionsResult starts BPOSActivity with that card.
                        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                            startActivity(
                                Intent(this, BPOSActivity::class.java)
                                    .putExtra("cardNumber", cardNumber)
                                    .putExtra(NFCActivity.NFC_EXTRA, fromNFC))
                        } else {
                            card_for_bpos_after_permission = cardNumber
                            requestExternalStorageStatePermission(PERMISSION_EXTSTOR_STATE_REQUEST_CODE_2)
                        }
                    }
                    "SELLER" -> {
                        Log.d(LOG_TAG, "cardNumber $cardNumber")
                        // Save code in Settings
                        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                        val sharedPreferencesEditor = sharedPreferences.edit()
                        // This overwrites cashreg_card, including the default "9" written in
                        // onCreate.
                        sharedPreferencesEditor.putString("cashreg_card", cardNumber)
                        sharedPreferencesEditor.apply()
                        // reset mode
                        mAppMode = PreferenceManager.getDefaultSharedPreferences(this@MainActivity).getString("application_mode", "HISTORY")
                    }
                    "CASHREG" -> {
                        val intent = Intent(this, CashRegisterSyncActivity::class.java)
                        intent.putExtra("cardNumber", cardNumber)
                        startActivity(intent)
                    }
                }
            }
        } else {
            Toast.makeText(this, R.string.scan_error_message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * BPOSConfig loads before AppConfig. This runs only once storage permission is known to be
     * granted, either in onCreate or in the grant for code 2.
     */
    private fun ConfigurationProcess() {
        BPOSConfig.checkAndLoad(this@MainActivity)
        AppConfig.checkAndLoad(this@MainActivity)
    }

    /**
     * Each permission request gets a distinct code so that onRequestPermissionsResult can tell
     * which action to resume.
     */
    companion object {
        private const val PERMISSION_CAMERA_REQUEST_CODE = 1
        private const val PERMISSION_EXTSTOR_REQUEST_CODE_1 = 2
        private const val PERMISSION_EXTSTOR_REQUEST_CODE_2 = 3
        private const val PERMISSION_EXTSTOR_STATE_REQUEST_CODE_1 = 4
        private const val PERMISSION_EXTSTOR_STATE_REQUEST_CODE_2 = 5
        private const val PERMISSION_CAMERA_REQUEST_CODE_SELLER = 7
    }
}
