package com.zenteria.bposmobile.data

import android.content.ContentResolver
import android.content.ContentUris
import android.net.Uri
import android.provider.BaseColumns

object HistoryContract
{
    const val CONTENT_AUTHORITY = "com.zenteria.bposmobile.app"
    val BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY)
    const val PATH_HISTORY = "history"

    object HistoryEntry : BaseColumns
    {
        val CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_HISTORY).build()
        const val CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_HISTORY
        const val CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_HISTORY

        // Table name
        const val TABLE_NAME = PATH_HISTORY

        // Column names
        const val COLUMN_IDENTIFIER = "identifier"
        const val COLUMN_DATE = "date"
        const val COLUMN_CARD_NUMBER = "card_number"

        fun buildHistoryUri(id: Long): Uri
        {
            // Appends the row id as a second path segment, for example history/5.
            return ContentUris.withAppendedId(CONTENT_URI, id)
        }

        fun buildHistory(): Uri
        {
            return CONTENT_URI
        }

        fun buildHistoryIdentifier(identifier: String): Uri
        {
            return CONTENT_URI.buildUpon().appendPath(identifier).build()
        }

        fun getIdentifierSettingFromUri(uri: Uri): String
        {
            return uri.pathSegments[1]
        }
    }
}
