/*
 * Hosts the file manager fragment and carries out the send and delete requests it makes for files
 * in the app's internal storage. Sending copies the chosen files through Utilities and attaches
 * the file that Utilities.getFile4Send returns. It then starts an ACTION_SEND intent with the
 * email address, subject and body taken from resources and preferences. Deleting removes each
 * named file and logs any failure without stopping. The email menu item is left to the fragment.
 */
package com.zenteria.bposmobile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import java.io.File

/**
 * Реализация файлового менеджера
 */
class FileManagerActivity : AppCompatActivity(), FileManagerFragment.OnFragmentInteractionListener {

    companion object {
        private val LOG_TAG = FileManagerActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_manager)

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the old one, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            val fragment = FileManagerFragment()
            supportFragmentManager.beginTransaction().add(R.id.container, fragment).commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_file_manager, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Пересылка обрабатывается во фрагменте
        if (id == R.id.action_email) {
            // Returning false leaves the item unconsumed, so the framework passes it on to the
            // fragment's onOptionsItemSelected.
            return false
        }
        return super.onOptionsItemSelected(item)
    }

    override fun sendInternalFiles(fileNames: List<String>) {
        //Пересылка на email
        val intent = Intent(Intent.ACTION_SEND)
        val strEmail = resources.getString(R.string.company_email)
        val uri: Uri?
        val strBody = resources.getString(R.string.company_email_text_files) + " $fileNames"
        intent.type = "plain/text"
        // The copy has to run before getFile4Send is asked for the file to attach.
        Utilities.CopyFiles4Send(this, fileNames)
        uri = Uri.fromFile(Utilities.getFile4Send())
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri)
        }
        intent.putExtra(
            Intent.EXTRA_EMAIL,
            arrayOf(strEmail)
        )
        // The subject joins app name, the "retailNetworkName" preference (empty if unset) and the
        // subject text, e.g. "App, Net. Files".
        intent.putExtra(
            Intent.EXTRA_SUBJECT,
            resources.getString(R.string.app_name) + ", " + PreferenceManager.getDefaultSharedPreferences(
                this
            ).getString("retailNetworkName", "") + ". " + resources.getString(R.string.company_email_subject_files)
        )
        // The body ends with the list's toString, e.g. " [a.txt, b.txt]".
        intent.putExtra(Intent.EXTRA_TEXT, strBody)
        startActivity(intent)
    }

    override fun deleteInternalFiles(fileNames: List<String>) {
        for (file in fileNames) {
            deleteInternalFile(file)
        }
    }

    /**
     * Удалить внутренний файл
     */
    private fun deleteInternalFile(fileName: String) {
        // Names are bare file names, resolved against the internal storage directory.
        val file = File(Utilities.getInternalStorage(this), fileName)
        // A failed delete is only logged, and the loop in deleteInternalFiles goes on with the
        // remaining names.
        if (!file.delete()) {
            Log.e(LOG_TAG, "Warning: can't delete '$fileName' file!")
        }
    }
}
