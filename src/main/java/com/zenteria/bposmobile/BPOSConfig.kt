/*
 * Imports the BPOS and receipt configuration files from external storage into the app's private
 * files, and discards the saved state file when a new BPOS config arrives. checkAndLoad or
 * onUpdateDelState must run first, because they set mContext, and every read and write here
 * dereferences it with !!. A BPOS import rewrites "workingDir" to this device's files directory
 * before saving. The receipt config is copied unchanged. In both cases the external copy is
 * deleted only once the internal write has succeeded.
 */
package com.zenteria.bposmobile

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import android.widget.Toast
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

object BPOSConfig {

    private val LOG_TAG = BPOSConfig::class.java.simpleName
    private const val BPOS_CONFIG_FILE_NAME = "CONFIG.JSN"
    private const val RCPT_CONFIG_FILE_NAME = "RCPTCFG.JSN"
    private const val EXT_BPOS_CONFIG_FILE_NAME = "CONFIG.JSN"
    private const val BPOS_STATE_FILE_NAME = "STATE"
    private var mContext: Context? = null

    // Move external config file to internal files dir
    fun loadNewBposConfig(): Boolean {
        val extConfig = Utilities.readExternalFile( EXT_BPOS_CONFIG_FILE_NAME) ?: run {
            Log.d(LOG_TAG, "External BPOS config file is not provided!")
            return false
        }
        try {
            val cfgJSONObject = JSONObject(extConfig)

            // Remove "workingDir" matching with device
            if (cfgJSONObject.has("workingDir")) {
                cfgJSONObject.remove("workingDir")
            }

            // Put dynamic dir
            cfgJSONObject.put("workingDir", mContext!!.filesDir)

            val newConfig = cfgJSONObject.toString()
            if (!writeConfigFile(BPOS_CONFIG_FILE_NAME, newConfig)) return false

            // The external copy is removed only after the write succeeded, and the state file is
            // dropped each time a new config is loaded.
            Utilities.deleteExternalFile(EXT_BPOS_CONFIG_FILE_NAME)

            deleteStateFile()

            return true

        } catch (e: JSONException) {
            Log.e(LOG_TAG, "Error: JSON parse error in BPOS configuration ${e.toString()}")
        }
        return false
    }

    // Move external config file to internal files dir
    fun loadNewRcptConfig(): Boolean {
        val config = Utilities.readExternalFile(RCPT_CONFIG_FILE_NAME) ?: run {
            Log.d(LOG_TAG, "External $RCPT_CONFIG_FILE_NAME config file is not provided!")
            return false
        }
        if (!writeConfigFile(RCPT_CONFIG_FILE_NAME, config)) return false
        Utilities.deleteExternalFile(RCPT_CONFIG_FILE_NAME)
        return true
    }

    /**
     * File.delete also returns false when no STATE file exists, so the warning is logged even when
     * there was nothing to remove.
     */
    fun deleteStateFile() {
        val stateFile = File(Utilities.getInternalStorage(mContext), BPOS_STATE_FILE_NAME)
        if (!stateFile.delete()) {
            Log.w(LOG_TAG, "Warning: can't delete STATE file!")
        }

    }

    /** Delete existing state file
    after updating version code **/
    fun onUpdateDelState(context: Context) {
        mContext = context
        // A fresh install has no stored value, so ver is 0. Since 0 != 59, the state file is
        // deleted and 59 is stored. Later calls, with 59 stored, do nothing.
        val ver = PreferenceManager.getDefaultSharedPreferences(context).getInt("VERSION_CODE", 0)
        if (ver != 59) {
            Toast.makeText(context, "state removing", Toast.LENGTH_LONG).show()
            deleteStateFile()
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("VERSION_CODE", 59).apply()
        }
    }
    // Check existing configuration file
    fun checkBposConfig(): Boolean {
        // readConfigFile returns null only on an IOException, so a missing internal file triggers
        // an import. Existing content is accepted without parsing.
        return if (readConfigFile(BPOS_CONFIG_FILE_NAME) == null) {
            loadNewBposConfig()
        } else {
            true
        }
    }

    /**
     * Both imports run regardless of each other's result, so a missing BPOS file does not block
     * the receipt import. Their return values are not used here.
     */
    fun checkAndLoad(context: Context) {
        mContext = context
        loadNewBposConfig()
        loadNewRcptConfig()
    }

    /**
     * openFileInput throws FileNotFoundException, an IOException, for a missing file. That case
     * becomes null.
     */
    private fun readConfigFile(fileName: String): String? {
        return try {
            val configStream: FileInputStream =
                mContext!!.openFileInput(fileName)
            Utilities.convertStreamToString(configStream)
        } catch (e: IOException) {
            Log.e(LOG_TAG, "Reading config file error. File $fileName  not found!")
            null
        }
    }

    private fun writeConfigFile(fileName: String, configJson: String): Boolean {
        Log.d(LOG_TAG, "writeConfigFile:")
        Log.d(LOG_TAG, configJson)
        try {
            // MODE_PRIVATE overwrites any existing file. On a write error false tells the caller
            // to keep the external copy.
            val configOutputStream: FileOutputStream = mContext!!.openFileOutput(fileName,
                Context.MODE_PRIVATE
            )
            // use closes the stream whether or not write throws.
            configOutputStream.use { it.write(configJson.toByteArray()) }
            return true
        } catch (e: IOException) {
            Log.e(LOG_TAG, "Error: unable to save file $fileName $e")
            return false
        }
    }


}
