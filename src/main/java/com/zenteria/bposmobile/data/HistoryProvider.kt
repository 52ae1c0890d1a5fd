/*
 * Serves the history table through a ContentProvider backed by HistoryDbHelper, which onCreate
 * must set before any other method uses mOpenHelper. A shared UriMatcher routes history to
 * whole-table operations and history/<segment> to the rows whose identifier equals that segment.
 * Queries register the request URI on the returned cursor. Insert, delete and update notify that
 * URI so that registered observers refresh.
 */
package com.zenteria.bposmobile.data

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.util.Log

class HistoryProvider : ContentProvider()
{
    companion object
    {
        /* Uri matcher codes */
        internal const val HISTORY = 100
        internal const val HISTORY_WITH_IDENTIFIER = 101
        // Qualified column match with a bound argument, so the identifier from the URI is passed
        // as a parameter and not spliced into the SQL.
        private const val sIdentifierSettingSelection = HistoryContract.HistoryEntry.TABLE_NAME + "." + HistoryContract.HistoryEntry.COLUMN_IDENTIFIER + " = ? "
        private val sUriMatcher = buildUriMatcher()
        // Shared by all provider instances. Its only table is set once in the init block below,
        // which runs after this property is set because companion initializers execute in
        // declaration order.
        private val sHistoryByIdentifierSettingQueryBuilder: SQLiteQueryBuilder = SQLiteQueryBuilder()
        init
        {
            sHistoryByIdentifierSettingQueryBuilder.tables = HistoryContract.HistoryEntry.TABLE_NAME
        }

        fun buildUriMatcher(): UriMatcher
        {
            val matcher = UriMatcher(UriMatcher.NO_MATCH)
            val authority = HistoryContract.CONTENT_AUTHORITY
            matcher.addURI(authority, HistoryContract.PATH_HISTORY, HISTORY)
            // The * wildcard matches any single segment, so history/5 and history/abc both map to
            // HISTORY_WITH_IDENTIFIER.
            matcher.addURI(authority, HistoryContract.PATH_HISTORY + "/*", HISTORY_WITH_IDENTIFIER)
            return matcher
        }
    }

    private lateinit var mOpenHelper: HistoryDbHelper
    private val LOG_TAG = HistoryProvider::class.java.simpleName

    private fun getHistoryByIdentifierSetting(uri: Uri, projection: Array<String>?, sortOrder: String?): Cursor
    {
        val identifier = HistoryContract.HistoryEntry.getIdentifierSettingFromUri(uri)

        return sHistoryByIdentifierSettingQueryBuilder.query(mOpenHelper.readableDatabase,
                projection,
                sIdentifierSettingSelection,
                arrayOf(identifier),
                null,
                null,
                sortOrder
        )
    }

    override fun onCreate(): Boolean
    {
        mOpenHelper = HistoryDbHelper(context)
        return true
    }

    override fun getType(uri: Uri): String?
    {
        // Directory type for the table URI and item type for the identifier form; any other URI
        // throws.
        val match = sUriMatcher.match(uri)
        return when (match)
        {
            HISTORY ->
                HistoryContract.HistoryEntry.CONTENT_TYPE
            HISTORY_WITH_IDENTIFIER ->
                HistoryContract.HistoryEntry.CONTENT_ITEM_TYPE
            else -> throw UnsupportedOperationException("Unknown uri: " + uri)
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor?
    {
        val retCursor: Cursor = when (sUriMatcher.match(uri))
        {
            // The caller's selection and selectionArgs are ignored for this form; only the
            // identifier segment filters rows.
            HISTORY_WITH_IDENTIFIER ->
                getHistoryByIdentifierSetting(uri, projection, sortOrder)
            HISTORY ->
                mOpenHelper.readableDatabase.query(
                        HistoryContract.HistoryEntry.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                )
            else -> throw UnsupportedOperationException("Unknown uri: " + uri)
        }
        // Lets loaders and cursor observers be told when notifyChange is later called for this
        // URI.
        retCursor.setNotificationUri(context?.contentResolver, uri)
        return retCursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri?
    {
        val db = mOpenHelper.writableDatabase
        val match = sUriMatcher.match(uri)
        var returnUri: Uri?

        when (match)
        {
            HISTORY ->
            {
                // SQLiteDatabase.insert returns -1 on failure, which becomes an SQLException; on
                // success the result is history/<rowId>, for example history/7.
                val _id = db.insert(HistoryContract.HistoryEntry.TABLE_NAME, null, values)
                if (_id > 0)
                    returnUri = HistoryContract.HistoryEntry.buildHistoryUri(_id)
                else
                    throw SQLException("Failed to insert row into " + uri)
            }
            else -> throw UnsupportedOperationException("Unknown uri: $uri")
        }

        // Notifies the table URI, not the URI of the new row.
        context?.contentResolver?.notifyChange(uri, null)

        return returnUri
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int
    {
        val db = mOpenHelper.writableDatabase
        val match = sUriMatcher.match(uri)
        var rowsDeleted: Int

        Log.v(LOG_TAG, "Uri " + uri)

        // Replacing null with "1" matches every row, so a missing selection clears the table and
        // still returns the number of rows removed.
        val _selection = selection ?: "1"
        rowsDeleted = when (match)
        {
            HISTORY ->
                db.delete(
                        HistoryContract.HistoryEntry.TABLE_NAME,
                        _selection,
                        selectionArgs)
            // Deletes only the rows whose identifier equals the URI's second segment; the caller's
            // selection is ignored.
            HISTORY_WITH_IDENTIFIER ->
                db.delete(HistoryContract.HistoryEntry.TABLE_NAME,
                        sIdentifierSettingSelection,
                        arrayOf(HistoryContract.HistoryEntry.getIdentifierSettingFromUri(uri)))
            else -> throw UnsupportedOperationException("Unknown uri: $uri")
        }

        // Observers are notified only when rows actually changed; update follows the same rule.
        if (rowsDeleted != 0)
        {
            context?.contentResolver?.notifyChange(uri, null)
        }

        return rowsDeleted
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<String>?): Int
    {
        val db = mOpenHelper.writableDatabase
        val match = sUriMatcher.match(uri)
        var rowsUpdated: Int

        when (match)
        {
            // Only the table URI can be updated; identifier URIs fall through to the exception
            // branch.
            HISTORY -> rowsUpdated = db.update(HistoryContract.HistoryEntry.TABLE_NAME, values, selection,
                    selectionArgs)
            else -> throw UnsupportedOperationException("Unknown uri: $uri")
        }
        if (rowsUpdated != 0)
        {
            context?.contentResolver?.notifyChange(uri, null)
        }

        return rowsUpdated
    }
}
