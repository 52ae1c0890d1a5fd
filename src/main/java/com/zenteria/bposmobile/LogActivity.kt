/*
 * Shows and empties two app-private text files, LOG and TRACE.TXT. The activity holds one
 * PlaceholderFragment in R.id.container. The menu handlers pass one of the two file names to that
 * fragment. The fragment either reads the file into its TextView or truncates it. TRACE.TXT is
 * shown first, each time the fragment builds its view.
 */
package com.zenteria.bposmobile

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import java.io.FileNotFoundException
import java.io.IOException

class LogActivity : AppCompatActivity() {

    /**
     * The fragment in the container: added here, or after recreation the one the fragment manager
     * restored. The menu handlers below dereference it with !!.
     */
    private var mFragment: PlaceholderFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log)
        // A new fragment is added only on first creation. After recreation the fragment manager
        // has already restored the old one, so adding another would put a second fragment in the
        // container.
        if (savedInstanceState == null) {
            mFragment = PlaceholderFragment()
            supportFragmentManager.beginTransaction()
                .add(R.id.container, mFragment!!)
                .commit()
        } else {
            mFragment = supportFragmentManager.findFragmentById(R.id.container) as PlaceholderFragment?
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_log, menu)
        return true
    }

    /**
     * Each of the four items picks an action and one of the two file names, forwards them to the
     * fragment and consumes the event by returning true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_clean_log -> {
                mFragment!!.cleanFileContent(PlaceholderFragment.LOG_FILE)
                true
            }
            R.id.action_show_log -> {
                mFragment!!.showFileContent(PlaceholderFragment.LOG_FILE)
                true
            }
            R.id.action_clean_trace -> {
                mFragment!!.cleanFileContent(PlaceholderFragment.TRACE_FILE)
                true
            }
            R.id.action_show_trace -> {
                mFragment!!.showFileContent(PlaceholderFragment.TRACE_FILE)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    class PlaceholderFragment : Fragment() {

        /**
         * This is assigned in onCreateView. showFileContent dereferences it with !!, so that
         * method may only run once the view exists.
         */
        private var mTextView: TextView? = null

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val rootView = inflater.inflate(R.layout.fragment_log, container, false)

            mTextView = rootView.findViewById<TextView>(R.id.logTextView)
            showFileContent(TRACE_FILE)

            return rootView
        }

        /**
         * The file is read one byte at a time, and each byte is appended as a Char. A missing file
         * or a failed read only prints the stack trace, so the view shows whatever was read,
         * possibly nothing. The title becomes the file name so the user can tell which file is on
         * screen.
         */
        fun showFileContent(filename: String?) {
            val sb = StringBuffer("")
            try {
                val fis = activity!!.openFileInput(filename)
                try {
                    var read: Int
                    fis.use {
                        while ((fis.read().also { read = it }) != -1) {
                            sb.append(read.toChar())
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
            mTextView!!.text = sb.toString()
            activity!!.title = filename
        }

        fun cleanFileContent(filename: String?) {
            try {
                // Opening with MODE_PRIVATE and without MODE_APPEND creates or truncates the file.
                // Writing the empty array therefore leaves a zero-length file.
                val fos = activity!!.openFileOutput(filename, Context.MODE_PRIVATE)
                try {
                    fos.write("".toByteArray())
                    fos.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        }

        companion object {
            const val LOG_FILE = "LOG"
            const val TRACE_FILE = "TRACE.TXT"
        }
    }
}
