/*
 * Collects file, formatting and package-info helpers used across the app. External paths go
 * through getExternalAppStorage, which creates the app folder on first use and returns null if it
 * cannot. CopyFiles4Send zips named files from the internal files directory into the archive that
 * getFile4Send points at. makeDump, run off the main thread by MakeDumpTask, copies every internal
 * file unchanged into a dump folder. The other helpers are stateless conversions of amounts,
 * streams, timestamps and version info.
 */
package com.zenteria.bposmobile

import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Environment
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Formatter
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object Utilities
{
    private const val ZIP_BUFFER = 2048
    private const val APP_FILES_BIN = "bposmobile/"
    private const val SEND_DIR = "2send"
    private const val SEND_FILE = "archive.zip"
    private val LOG_TAG = Utilities::class.java.simpleName

    // Points at the archive that CopyFiles4Send writes; with a null parent, java.io.File treats
    // the child path as relative.
    fun getFile4Send(): File = File(getExternalAppStorage(), SEND_DIR + File.separator + SEND_FILE)

    @Throws(IOException::class)
    fun copyFile(src: File, dst: File)
    {
        Log.d(LOG_TAG, "Copy file " + src + " to " + dst)
        val inChannel = FileInputStream(src).channel
        // If the output cannot be opened, the input channel that is already open is closed before
        // the exception propagates.
        val outChannel = try { FileOutputStream(dst).channel } catch (e: IOException) { inChannel.close(); throw e }
        try
        {
            // Copies from position 0 through the input size in one transfer; the finally block
            // closes both channels even if the transfer throws.
            inChannel.transferTo(0, inChannel.size(), outChannel)
        }
        finally
        {
            inChannel.close()
            outChannel.close()
        }
    }

    fun getInternalStorage(context: Context?): File
    {
        return context!!.filesDir
    }

    fun CopyDumpFiles4Send(context: Context?)
    {
        CopyFiles4Send(context, listOf("TRACE.TXT", "STATE", "LOG"))
    }

    fun CopyFiles4Send(context: Context?, fileNames: List<String>)
    {
        // mkdir creates only this last level, so it depends on getExternalAppStorage having
        // already made the parent folder.
        val dirApp = File(getExternalAppStorage(), SEND_DIR)
        if (!dirApp.exists())
            if (!dirApp.mkdir())
                Log.w(LOG_TAG, "Directory '" + SEND_DIR + "' is not created!")

        Log.v(LOG_TAG, "BPOS dir: " + dirApp)
        Log.v(LOG_TAG, "Files: " + fileNames)

        val zipFile = File(dirApp, SEND_FILE)
        // Removes the previous archive so that each call produces a fresh zip holding only the
        // listed files.
        if (zipFile.exists())
            zipFile.delete()

        try
        {
            val dest = FileOutputStream(zipFile.absolutePath)
            val out = ZipOutputStream(BufferedOutputStream(dest))
            val data = ByteArray(ZIP_BUFFER)

            for (filePath in fileNames)
            {
                // Names are resolved against the internal files directory; missing files are
                // logged and skipped, so the zip may end up with no entries.
                val file = File(getInternalStorage(context), filePath)
                if (!file.exists())
                {
                    Log.e(LOG_TAG, "File not found: " + file.path)
                }
                else
                {
                    Log.v(LOG_TAG, "Adding: " + file.path)
                    val fi = FileInputStream(file.absolutePath)
                    val origin = BufferedInputStream(fi, ZIP_BUFFER)

                    val entry = ZipEntry(file.name)
                    out.putNextEntry(entry)
                    var count: Int = origin.read(data, 0, ZIP_BUFFER)
                    while (count != -1)
                    {
                        out.write(data, 0, count)
                        count = origin.read(data, 0, ZIP_BUFFER)
                    }

                    origin.close()
                }
            }
            out.close()
        }
        catch (e: Exception)
        {
            Log.e(LOG_TAG, "Error: unable to zip to " + zipFile + "\nException: " + e)
        }
    }

    fun makeDump(context: Context?)
    {
        val dirApp = File(getExternalAppStorage(), "dump")
        if (!dirApp.exists())
            if (!dirApp.mkdir())
                Log.w(LOG_TAG, "Application dump folder not created!")

        Log.v(LOG_TAG, "BPOS dir: " + dirApp)

        // Each entry of the internal files directory is copied under its own name; a failed copy
        // is logged and the loop moves on.
        val files = getInternalStorage(context).listFiles()
        for (file in files)
        {
            val filename = file.name
            val out = File(dirApp, filename)
            try
            {
                copyFile(file, out)
            }
            catch (e: IOException)
            {
                Log.e(LOG_TAG, "Error: unable to copy file " + file + " to " + out + "\nException: " + e)
            }

        }
    }

    class MakeDumpTask : AsyncTask<Context, Void, Void>()
    {
        /**
         * Only the first context passed to execute is used.
         */
        override fun doInBackground(vararg context: Context): Void?
        {
            makeDump(context[0])
            return null
        }
    }

    // Keeps at most 9 digits; the last two are treated as the fractional part
    fun formatAmountString(amountString: String) : String
    {
        try
        {
            var amountStringClear = amountString.replace("[^\\d]".toRegex(), "")
            if (amountStringClear.length > 9)
                amountStringClear = amountStringClear.substring(0, 9)
            val amountDoubleClear = amountStringClear.toDouble()
            return Formatter().format("%,.2f", amountDoubleClear / 100).toString()
        }catch (e: NumberFormatException)
        {
            return ""
        }
    }

    fun formatAmountStringWithoutDot(amountString: String) : String
    {
        // Strips every non-digit without truncating, so "1,234.50" gives "123450"; input with no
        // digits gives "0".
        return if (amountString.replace("[^\\d]".toRegex(), "").length > 0)
            amountString.replace("[^\\d]".toRegex(), "")
        else
            "0"
    }

    fun showProgress(mContext: Context) :  ProgressDialog
    {
        // Shows an indeterminate dialog that the user cannot cancel, so the caller must dismiss
        // the returned dialog.
        return ProgressDialog.show(mContext, mContext.resources.getString(R.string.process_dialog_title), mContext.resources.getString(R.string.process_dialog_message), true, false)
    }

    @Throws(IOException::class)
    fun convertStreamToString(inputStream: InputStream?): String
    {
        // readLine drops line terminators and a newline is appended after each line, so "\r\n"
        // becomes "\n" and an empty stream gives "". Closing the reader also closes the given
        // stream.
        val bufferReader = BufferedReader(InputStreamReader(inputStream))
        val stringBuilder = StringBuilder()
        var inputString: String?

        inputString = bufferReader.readLine()
        while (inputString != null)
        {
            stringBuilder.append(inputString)
            stringBuilder.append("\n")
            inputString = bufferReader.readLine()
        }
        bufferReader.close()

        return stringBuilder.toString()
    }

    fun getExternalAppStorage(): File?
    {
        val externalStorageDirectory = Environment.getExternalStorageDirectory()
        val dir = File(externalStorageDirectory, APP_FILES_BIN)

        // Creates the whole path on first use and returns null only when the folder is missing and
        // cannot be created.
        if (!dir.exists() && !dir.mkdirs())
        {
            Log.w(LOG_TAG, "Couldn't create application files folder $dir")
            return null
        }

        return dir
    }

    fun readExternalFile(filename: String): String?
    {
        Log.d(LOG_TAG, "Reading external file $filename.")
        var str: String?
        val dir = getExternalAppStorage()

        try
        {
            // Any IOException, including a missing file, makes the result null; on success
            // convertStreamToString closes the stream.
            val inputStream = FileInputStream(File(dir, filename))
            str = convertStreamToString(inputStream)
        }
        catch (e: IOException)
        {
            Log.w(LOG_TAG, "Warning: $filename file doesn't exist!")
            str = null
        }

        return str
    }

    fun deleteExternalFile(filename: String)
    {
        Log.d(LOG_TAG, "Deleting external file $filename.")
        if (!File(getExternalAppStorage(), filename).delete())
            Log.w(LOG_TAG, "Warning: can't delete $filename!")
    }

    fun getDate(milliSeconds: Long, dateFormat: String?): String
    {
        Log.d(LOG_TAG, "Date Formatting: $milliSeconds")

        // Uses the default time zone and locale; for example, 0 with "dd.MM.yyyy" gives
        // "01.01.1970" when that zone is UTC.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = milliSeconds
        val formatter = SimpleDateFormat(dateFormat, Locale.getDefault())
        return formatter.format(calendar.time)
    }

    fun getServiceInfo(context: Context?): String
    {
        var pInfo: PackageInfo? = null
        try
        {
            pInfo = context!!.packageManager.getPackageInfo(context.packageName, 0)
        }
        catch (e: PackageManager.NameNotFoundException)
        {
            // A missing package is only logged; the result then carries an empty version and code
            // 0.
            Log.e(LOG_TAG, "Package name not found " + e)
        }

        var version = ""
        var versionCode = 0
        if (pInfo != null)
        {
            version = pInfo.versionName
            versionCode = pInfo.versionCode
        }

        return "BPOSmobile: $version ($versionCode)"
    }

}
