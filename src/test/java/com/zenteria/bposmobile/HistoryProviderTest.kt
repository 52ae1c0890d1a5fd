/*
 * Exercises the history content provider through the app's content resolver. It covers inserts,
 * queries by identifier, updates and deletes, and checks that a cursor already open keeps its rows
 * while the table changes.
 */
package com.zenteria.bposmobile

import android.content.ContentValues
import com.zenteria.bposmobile.data.HistoryContract.HistoryEntry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The history content provider, through the app's content resolver. */
@RunWith(RobolectricTestRunner::class)
class HistoryProviderTest {

    private val resolver get() = TestSupport.app.contentResolver

    private fun insert(identifier: String, card: String) = resolver.insert(HistoryEntry.CONTENT_URI, ContentValues().apply {
        put(HistoryEntry.COLUMN_IDENTIFIER, identifier)
        put(HistoryEntry.COLUMN_CARD_NUMBER, card)
        put(HistoryEntry.COLUMN_DATE, 1L)
    })

    /**
     * Counts the rows a URI returns; use closes the cursor afterwards.
     */
    private fun count(uri: android.net.Uri = HistoryEntry.CONTENT_URI) = resolver.query(uri, null, null, null, null)!!.use { it.count }

    @Test
    fun insertsQueriesUpdatesAndDeletes() {
        insert("Anna", "111")
        insert("Boris", "222")
        insert("Vera", "333")
        assertEquals(3, count())
        // The identifier URI narrows the query to the one row saved under Boris.
        resolver.query(HistoryEntry.buildHistoryIdentifier("Boris"), null, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("222", it.getString(it.getColumnIndexOrThrow(HistoryEntry.COLUMN_CARD_NUMBER)))
        }
        val changed = ContentValues().apply { put(HistoryEntry.COLUMN_CARD_NUMBER, "999") }
        // An update on the whole-table URI with a selection changes only Vera's row, and the
        // returned count is the rows touched.
        assertEquals(1, resolver.update(HistoryEntry.CONTENT_URI, changed, "identifier = ?", arrayOf("Vera")))

        assertEquals(1, resolver.delete(HistoryEntry.buildHistoryIdentifier("Boris"), null, null))
        assertEquals(0, count(HistoryEntry.buildHistoryIdentifier("Boris")))
        // Deleting through the whole-table URI without a selection removes the two rows left.
        assertEquals(2, resolver.delete(HistoryEntry.CONTENT_URI, null, null))
        assertEquals(0, count())
    }

    @Test
    fun writesLeaveAnOpenQueryReadable() {
        insert("Anna", "111")
        resolver.query(HistoryEntry.CONTENT_URI, null, null, null, null)!!.use { open ->
            insert("Boris", "222")
            resolver.delete(HistoryEntry.buildHistoryIdentifier("Boris"), null, null)
            resolver.update(HistoryEntry.CONTENT_URI, ContentValues().apply { put(HistoryEntry.COLUMN_DATE, 2L) }, null, null)
            // The open cursor still counts the single row it was opened on, despite the insert,
            // delete and update made since.
            assertEquals(1, open.count)
        }
    }
}
