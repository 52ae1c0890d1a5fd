/*
 * Lists saved history entries and opens the detail screen for a tapped entry. A loader started in
 * onActivityCreated queries the history URI with HISTORY_COLUMNS. onLoadFinished swaps the
 * resulting cursor into HistoryAdapter, and onLoaderReset clears it. The COL_HISTORY_ indices
 * point into that projection and are shared with HistoryAdapter, so the column order must match in
 * both places.
 */
package com.zenteria.bposmobile

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.provider.BaseColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader

import com.zenteria.bposmobile.data.HistoryContract

class HistoryFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Created lazily on first use in onCreateView, when requireContext can return a context; it
     * holds no cursor until the loader delivers one.
     */
    private val mHistoryAdapter by lazy { HistoryAdapter(requireContext(), null, 0) }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_history, container, false)

        val historyList = v.findViewById<ListView>(R.id.historyList)
        historyList.setAdapter(mHistoryAdapter)

        historyList.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                    adapterView: AdapterView<*>,
                    v: View?, position: Int, id: Long
            ) {
                // CursorAdapter returns its cursor moved to the clicked position, so the reads
                // below come from that row.
                val cursor = adapterView.getItemAtPosition(position) as Cursor
                val identifier = cursor.getString(COL_HISTORY_IDENTIFIER)
                val cardNumber = cursor.getString(COL_HISTORY_CARD_NUMBER)
                startActivity(Intent(activity, HistoryDetailActivity::class.java).apply {
                    putExtra(HistoryDetailFragment.ARG_IDENTIFIER, identifier)
                    putExtra(HistoryDetailFragment.ARG_CARD_NUMBER, cardNumber)
                })
            }
        })

        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Using the fixed id HISTORY_LOADER lets an existing loader be reused across recreation
        // instead of starting a new query.
        loaderManager.initLoader(HISTORY_LOADER, null, this)
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        val uri = HistoryContract.HistoryEntry.buildHistory()

        // With no selection, selection arguments or sort order, every row is returned in the
        // provider's default order.
        return CursorLoader(activity!!,
                uri,
                HISTORY_COLUMNS,
                null,
                null,
                null
        )
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        // swapCursor leaves the old cursor open, because the loader owns and closes the cursors it
        // delivers.
        mHistoryAdapter.swapCursor(cursor)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        mHistoryAdapter.swapCursor(null)
    }

    companion object {
        // Columns read by the history list
        private val HISTORY_COLUMNS =
                arrayOf(HistoryContract.HistoryEntry.TABLE_NAME + "." + BaseColumns._ID,
                        HistoryContract.HistoryEntry.COLUMN_DATE,
                        HistoryContract.HistoryEntry.COLUMN_IDENTIFIER,
                        HistoryContract.HistoryEntry.COLUMN_CARD_NUMBER)
        // These indices are tied to HISTORY_COLUMNS.  If HISTORY_COLUMNS changes, these
        // must change.
        const val COL_HISTORY_ID = 0
        const val COL_HISTORY_DATE = 1
        const val COL_HISTORY_IDENTIFIER = 2
        const val COL_HISTORY_CARD_NUMBER = 3
        private const val HISTORY_LOADER = 0

        fun newInstance(): HistoryFragment {
            return HistoryFragment()
        }
    }
}
