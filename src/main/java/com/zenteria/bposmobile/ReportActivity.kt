/*
 * Shows the report screen by hosting ReportFragment, and builds the requested report through a
 * BPOSAdapter. The adapter is opened in onResume and closed in onPause. A report is built on a
 * worker thread, and its result is opened in ResultActivity.
 */
package com.zenteria.bposmobile

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity

class ReportActivity : AppCompatActivity(), ReportFragment.OnFragmentInteractionListener {

	private val LOG_TAG = ReportActivity::class.java.simpleName

	/**
	 * Created on first use, with the "cashreg_card" preference or the fixed default when that
	 * preference is unset.
	 */
	private val mAdapter: BPOSAdapter by lazy {
		BPOSAdapter(this, PreferenceManager.getDefaultSharedPreferences(this).getString("cashreg_card", "9"))
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_report)
		// Adds the fragment only on first creation; on recreation the fragment manager restores
		// it, so no duplicate is added.
		if (savedInstanceState == null) {
			supportFragmentManager
					.beginTransaction()
					.add(R.id.report_container, ReportFragment())
					.commit()
		}
	}

	override fun onResume() {
		super.onResume()
		// A nonzero return from open is logged as an error, and the activity carries on.
		if (mAdapter.open() != 0) {
			Log.e(LOG_TAG, "BPOS error " + mAdapter.errorMessage)
		}
	}

	override fun onPause() {
		mAdapter.close()
		super.onPause()
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return super.onOptionsItemSelected(item)
	}

	override fun onMakeReport(begin: String, end: String, type: Int) {
		val context: Context = this
		val progress = ProgressDialog.show(this, "Loading", "Wait while loading...", true, false)
		// The report is built off the main thread while the non-cancelable dialog is shown; the
		// dialog is then dismissed and the result is passed to ResultActivity as "receipt".
		object : Thread() {

			override fun run() {
				val result = mAdapter.makeReport(begin, end, type)
				progress.dismiss()

				val intent = Intent(context, ResultActivity::class.java)
				intent.putExtra("title", getString(R.string.title_activity_report))
				intent.putExtra("receipt", result)
				intent.putExtra("operationResult", ResultFragment.HIDE)
				startActivity(intent)
			}

		}.start()
	}

}
