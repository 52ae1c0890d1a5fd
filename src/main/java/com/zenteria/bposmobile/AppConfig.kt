/*
 * Keeps app settings in the default SharedPreferences and seeds them from an external JSON file
 * named by EXT_APP_CONFIG_FILE_NAME. checkAndLoad stores the context and imports the file.
 * getAppConfig later reads the hide entry back, so checkAndLoad must run first to set mContext.
 */
package com.zenteria.bposmobile

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log

import org.json.JSONException
import org.json.JSONObject

object AppConfig {

    /**
     * Set only by checkAndLoad, and both preference lookups depend on it.
     */
    private var mContext: Context? = null

    private val LOG_TAG = AppConfig::class.java.simpleName

    private const val EXT_APP_CONFIG_FILE_NAME= "bposconfig"

    /**
     * Wraps the stored hide value in braces. A stored "[1,2]" gives "{hide : [1,2]}", and a
     * missing entry gives "{hide : null}".
     */
    fun getAppConfig(): String {
        val hid = PreferenceManager.getDefaultSharedPreferences(mContext).getString(HIDE_KEY, null)
        return "{$HIDE_KEY : $hid}"
    }

    fun checkAndLoad(context: Context?){

        mContext = context
        loadNewAppConfig()
    }

    // Imports settings from the external config file once, then deletes the file
    private fun loadNewAppConfig(){
        val txt = Utilities.readExternalFile(EXT_APP_CONFIG_FILE_NAME)
        // With no file there is nothing to import and nothing to delete.
        if (txt == null) return

        val sp = PreferenceManager.getDefaultSharedPreferences(mContext)
        val editor = sp.edit()

        // These keys are copied as strings. The hide key must hold a JSON array, which is stored
        // as its JSON text.
        val expectedStringKeys = arrayOf(
            "application_mode",
            "password",
            "email",
            "cashreg_address",
            "tables_list",
            "cashreg_username",
            "cashreg_password",
            "cashreg_device",
            "enable_cash_card",
            HIDE_KEY)

        try
        {
            val mainObject = JSONObject(txt)

            for (key in expectedStringKeys)
            {
                if (!mainObject.has(key)) continue
                Log.d(LOG_TAG, "Setting [String]: $key")
                when (key){
                    HIDE_KEY ->
                        editor.putString(key, mainObject.getJSONArray(key).toString())
                    else ->
                        editor.putString(key, mainObject.getString(key))
                }
            }

            if (mainObject.has(CATEGORY_KEY)){
                val obj = mainObject.getJSONObject(CATEGORY_KEY)
                Log.d(LOG_TAG, "Categories loading... $obj")
                editor.putString(CATEGORY_KEY, obj.toString())
            }

        } catch (e: JSONException){
            // A parse error skips the remaining keys, but the puts already made are still applied
            // and the file is still deleted below.
            Log.e(LOG_TAG, "JSON exception $e")
        }

        editor.apply()
        Utilities.deleteExternalFile(EXT_APP_CONFIG_FILE_NAME)
    }

    const val CATEGORY_KEY = "categories"
    const val HIDE_KEY = "hide"
}
