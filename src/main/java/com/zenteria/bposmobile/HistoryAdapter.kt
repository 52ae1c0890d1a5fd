/*
 * Binds each history row of a cursor to a list item showing its identifier, its formatted date and
 * a delete button. Column positions come from HistoryFragment's COL_HISTORY_ constants, so the
 * cursor must use that fragment's projection. Deleting first asks for confirmation in a dialog,
 * then removes the row through the content resolver using a URI built from its identifier.
 */
package com.zenteria.bposmobile

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cursoradapter.widget.CursorAdapter

import com.zenteria.bposmobile.data.HistoryContract

class HistoryAdapter(context: Context, c: Cursor?, flags: Int) : CursorAdapter(context, c, flags) {
    override fun newView(context: Context?, cursor: Cursor, parent: ViewGroup): View {
        val inflater = LayoutInflater.from(mContext)
        return inflater.inflate(R.layout.history_item, parent, false)
    }

    /**
     * Runs each time a recycled view is shown for a row, so the click listener is set again and
     * captures the identifier of the current row rather than a previous one.
     */
    override fun bindView(view: View, context: Context, cursor: Cursor) {
        val identifier = cursor.getString(HistoryFragment.COL_HISTORY_IDENTIFIER)
        val cardNumber = cursor.getString(HistoryFragment.COL_HISTORY_CARD_NUMBER)
        // The stored long is formatted as day/month/year followed by hours:minutes:seconds.
        val date = Utilities.getDate(cursor.getLong(HistoryFragment.COL_HISTORY_DATE), "dd/MM/yyyy HH:mm:ss")

        view.findViewById<TextView>(R.id.historyItemId).setText(identifier)
        view.findViewById<TextView>(R.id.historyItemDate).setText(date)

        view.findViewById<ImageView>(R.id.delete_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val builder = AlertDialog.Builder(mContext)
                builder.setTitle(R.string.delete_item_title)
                builder.setMessage("${mContext.getResources().getString(R.string.delete_item_text)} $identifier?")
                builder.setNegativeButton(android.R.string.no, null)
                builder.setPositiveButton(android.R.string.yes,
                    object: DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            mContext.getContentResolver()
                                    .delete(HistoryContract.HistoryEntry.buildHistoryIdentifier(identifier), null, null)
                        }
                    }
                )
                builder.show()
            }
        })
    }
}
