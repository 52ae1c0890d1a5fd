/*
 * Shows the app's preference screen and adds a button that pulls configuration files from a
 * server, plus a check on the application mode setting. A click builds a base address from the
 * saved server address and terminal id. GetFilesListTask reads that address as a directory
 * listing, and its callback hands the names to DownloadFilesTask. DownloadFilesTask saves each
 * file under external app storage, and its callback reloads BPOSConfig and AppConfig when at least
 * one file arrived. Both tasks drive progress dialogs held in fragment fields, so those dialogs
 * must exist before either task is executed.
 */
package com.zenteria.bposmobile

import android.app.ProgressDialog
import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.PowerManager
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.util.Log
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.jsoup.Jsoup

/**
 * Fields below hold the per-click server settings and dialogs that both inner tasks read, which is
 * why the tasks are inner classes.
 */
class SettingsFragment : PreferenceFragment() {

    /**
     * Fetches the page at params[0] and returns the text of its anchors as file names, or null on
     * any failure; the result goes to onFilesList on the UI thread.
     */
    inner class GetFilesListTask internal constructor(
            private val context: Context,
            private val onFilesList: (MutableList<String>?) -> Unit
    ) : AsyncTask<String, Void, MutableList<String>>() {
        private val LOG_TAG = GetFilesListTask::class.java.simpleName
        private var mWakeLock: PowerManager.WakeLock? = null

        /**
         * Every exception, including a bad URL or a network error, is logged and turned into null,
         * so callers can tell a failure (null) apart from an empty listing (empty list).
         */
        override fun doInBackground(vararg params: String): MutableList<String>? {
            val url: URL
            try {
                url = URL(params[0])
                val doc = Jsoup.connect(url.toString()).get()
                val links = doc.select("a")
                val filesList = ArrayList<String>()
                for (l in links) {
                    // The link text, not its href, becomes the file name; the parent-directory
                    // entry of the listing is skipped.
                    if (l.text() != "../") {
                        filesList.add(l.text())
                    }
                }
                return filesList
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Files list downloading error " + e)
                return null
            }

        }

        override fun onPreExecute() {
            super.onPreExecute()
            // Relies on mGetFilesListProgress being assigned before execute(), because
            // onPreExecute runs synchronously inside execute().
            mGetFilesListProgress!!.show()
        }

        /**
         * AsyncTask calls onCancelled instead of this method when the task was cancelled, so a
         * cancelled listing neither dismisses here nor reaches onFilesList.
         */
        override fun onPostExecute(result: MutableList<String>?) {
            mGetFilesListProgress!!.dismiss()
            if (result == null) {
                Toast.makeText(context, "Download error", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(context, result.toString(), Toast.LENGTH_SHORT).show()
            }
            onFilesList(result)
        }
    }

    inner class DownloadFilesTask internal constructor(
            private val context: Context,
            private val onDownloaded: (Int) -> Unit
    ) : AsyncTask<MutableList<String>, Int, Int>() {

        private val LOG_TAG = DownloadFilesTask::class.java.simpleName
        private var mCurrentFileName = ""

        /**
         * A file that throws is logged and skipped without being counted, so the result can be
         * below the list size while still being non-negative.
         */
        override fun doInBackground(vararg params: MutableList<String>): Int {
            var downloadedCnt = 0
            // forEach is inline, so each return -1 below leaves doInBackground entirely and
            // abandons the remaining files after the finally block runs.
            params[0]?.forEach {
                var inputStream: InputStream? = null
                var outputStream: OutputStream? = null
                var connection: HttpURLConnection? = null
                try {
                    mCurrentFileName = it
                    val baseDir = File(Utilities.getExternalAppStorage()?.canonicalPath.toString()).canonicalFile
                    val targetFile = File(baseDir, it).canonicalFile
                    // Canonical paths resolve any ".." parts, so a name that would land outside
                    // baseDir (for example "../x") throws here and only that file is skipped.
                    if (!targetFile.path.startsWith(baseDir.path + File.separator)) {
                        throw IOException("Invalid file name: " + it)
                    }
                    val uriBuilder = Uri.Builder()
                    uriBuilder.scheme(mScheme).encodedAuthority(mServerAddr)
                            .appendPath(mTerminalId).appendPath(it)
                    val url = URL(uriBuilder.toString())
                    connection = url.openConnection() as HttpURLConnection

                    connection.connect()

                    // expect HTTP 200 OK, so we don't mistakenly save error report
                    // instead of the file
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        Log.e(LOG_TAG, "Server returned HTTP " + connection.responseCode
                                + " " + connection.responseMessage)
                        return -1
                    }

                    // HttpURLConnection reports -1 when the length is unknown, and then only the 0
                    // and 100 progress steps are published.
                    val fileLength = connection.contentLength

                    // download the file
                    inputStream = connection.inputStream
                    outputStream = FileOutputStream(targetFile)

                    val data = ByteArray(4096)
                    var total: Long = 0
                    var count = 0
                    publishProgress(0)
                    while (inputStream.read(data).also { count = it } != -1) {
                        // выход из процесса загрузки если задача была отменена
                        if (isCancelled) {
                            // Cancelling aborts the whole batch; the partly written file is left
                            // on disk, and the finally block closes the output and disconnects.
                            inputStream.close()
                            Log.w(LOG_TAG, "User cancelled downloading")
                            return -1
                        }
                        total += count.toLong()
                        if (fileLength > 0) {
                            // For example 2048 of 8192 bytes gives 2048*100/8192 = 25; total is a
                            // Long so the multiplication does not overflow for large files.
                            publishProgress(((total * 100) / fileLength).toInt())
                        }
                        outputStream.write(data, 0, count)
                    }
                    publishProgress(100)
                    downloadedCnt++
                } catch (e: Exception) {
                    Log.e(LOG_TAG, "Error while downloading " + e)
                } finally {
                    try {
                        outputStream?.close()
                    } catch (ignored: IOException) {
                    }

                    try {
                        inputStream?.close()
                    } catch (ignored: IOException) {
                    }

                    connection?.disconnect()
                }
            }
            return downloadedCnt
        }

        override fun onPreExecute() {
            super.onPreExecute()
            mDownloadProgress!!.show()
        }

        /**
         * The first update switches the dialog from an indeterminate spinner to a 0–100 bar and
         * labels it with the file currently being fetched.
         */
        override fun onProgressUpdate(vararg values: Int?) {
            super.onProgressUpdate(*values)
            mDownloadProgress?.let {
                it.isIndeterminate = false
                it.max = 100
                it.progress = values[0]!!
                it.setMessage(mCurrentFileName)
            }
        }

        /**
         * Zero files still counts as success; only the abort value -1 shows the error toast, and
         * onDownloaded receives the raw value either way.
         */
        override fun onPostExecute(filesDownloaded: Int) {
            mDownloadProgress!!.dismiss()
            if (filesDownloaded >= 0) {
                Toast.makeText(context, getString(R.string.file_download_success) +
                        ": " + filesDownloaded, Toast.LENGTH_LONG).show()

            } else {
                Toast.makeText(context, getString(R.string.file_download_error), Toast.LENGTH_LONG).show()

            }
            onDownloaded(filesDownloaded)
        }
    }

    /**
     * These are reassigned on every click of the download preference, so each run uses fresh
     * dialogs and the settings saved at that moment.
     */
    var mGetFilesListProgress: ProgressDialog? = null
    var mDownloadProgress: ProgressDialog? = null
    var mServerAddr: String? = null
    var mScheme = "http"
    var mTerminalId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences)

        val downloadPref = findPreference("downloadConfig")
        downloadPref.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference?): Boolean {
                val context = activity

                // инитим таски; each one goes on from its onPostExecute, so the UI thread never waits
                val downloadFilesTask = DownloadFilesTask(context) { filesDownloaded ->
                    // перечитать конфиги если были обновлены
                    if (filesDownloaded > 0) {
                        // Configs are reread only when a file actually arrived; 0 or -1 leaves the
                        // loaded configuration untouched.
                        BPOSConfig.checkAndLoad(context)
                        AppConfig.checkAndLoad(context)
                    }
                }
                // Created after downloadFilesTask because its callback starts that task; each
                // AsyncTask instance can run once, so both are rebuilt per click.
                val getFilesListTask = GetFilesListTask(context) { filesList ->
                    Log.i(LOG_TAG, "Files list " + filesList)
                    // A null list means the listing failed and an empty list means nothing to
                    // fetch; only a non-empty list starts the download.
                    if (filesList?.size ?: 0 > 0) {
                        downloadFilesTask.execute(filesList)
                    } else {
                        if (filesList == null) {
                            Log.i(LOG_TAG, "Downloading error!")
                            Toast.makeText(context, context.getString(R.string.update_connection_error),
                                    Toast.LENGTH_LONG).show()
                        } else {
                            Log.i(LOG_TAG, "No files to download!")
                            Toast.makeText(context, context.getString(R.string.update_no_files),
                                    Toast.LENGTH_LONG).show()
                        }
                    }
                }

                // берем сохраненные настройки сервера и кода загрузки
                val sharPref = PreferenceManager.getDefaultSharedPreferences(activity)
                // an https address keeps its scheme; any other is fetched over http
                mScheme = if (sharPref?.getString("serverAddr", "")?.startsWith("https://") == true) "https" else "http"
                mServerAddr = sharPref
                        ?.getString("serverAddr", "")
                        ?.replace("http://", "")
                        ?.replace("https://", "")
                mTerminalId = PreferenceManager.getDefaultSharedPreferences(activity)
                        .getString("terminalId", "")

                // Without a terminal id there is no path to request, so nothing starts and the
                // click reports itself as not handled.
                if (mTerminalId == "") {
                    val msg = resources.getString(R.string.empty_query_code)
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()

                    return false
                }

                // составляем ссылку
                val uriBuilder = Uri.Builder()
                uriBuilder.scheme(mScheme).encodedAuthority(mServerAddr)
                        .appendPath(mTerminalId)

                // инитим диалоги загрузки и по нажатию кнопки отменяем соответствующие задачи
                mGetFilesListProgress = ProgressDialog(activity).also {
                    it.setMessage("Получение обновлений")
                    it.isIndeterminate = true
                    it.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    it.setCancelable(true)
                    // Backing out of the dialog cancels the listing with interruption, and
                    // onCancelled then replaces onPostExecute, so no download follows.
                    it.setOnCancelListener { getFilesListTask.cancel(true) }
                }

                mDownloadProgress = ProgressDialog(activity).also {
                    it.isIndeterminate = true
                    it.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    it.setCancelable(true)
                    it.setOnCancelListener { downloadFilesTask.cancel(true) }
                }

                // стартуем таску, результат приходит в onPostExecute
                getFilesListTask.execute(uriBuilder.toString())

                // Returns at once; the rest of the flow continues from the tasks' onPostExecute
                // callbacks.
                return true
            }
        }

        val applicationMode = this.findPreference("application_mode")
        applicationMode.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                // Returning false keeps the old mode, so "BPOS" can be selected only after
                // BPOSConfig.checkBposConfig() succeeds.
                if (newValue == "BPOS") {
                    if (!BPOSConfig.checkBposConfig()) {
                        Toast.makeText(activity, resources.getString(R.string.load_bpos_config),
                                Toast.LENGTH_LONG).show()
                        return false
                    }
                }

                return true
            }
        }
    }

    companion object {
        /**
         * Tag used for the click handler's log lines; each inner task keeps its own tag.
         */
        private val LOG_TAG = SettingsFragment::class.java.simpleName
    }
}
