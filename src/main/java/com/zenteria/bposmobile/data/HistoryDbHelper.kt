/*
 * Creates and versions the SQLite database behind the saved cards history: one table whose rows
 * each hold a date, an identifier and a card number.
 */
package com.zenteria.bposmobile.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.BaseColumns

import com.zenteria.bposmobile.data.HistoryContract.HistoryEntry

class HistoryDbHelper(context: Context?) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION)
{
    override fun onCreate(db: SQLiteDatabase)
    {
        db.execSQL("CREATE TABLE " + HistoryEntry.TABLE_NAME + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                HistoryEntry.COLUMN_DATE + " INTEGER NOT NULL, " +
                HistoryEntry.COLUMN_IDENTIFIER + " TEXT NOT NULL, " +
                HistoryEntry.COLUMN_CARD_NUMBER + " TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)
    {
        // An upgrade drops the table with every saved card and builds it anew, so no row survives
        // a version change.
        db.execSQL("DROP TABLE IF EXISTS " + HistoryEntry.TABLE_NAME)
        onCreate(db)
    }

    companion object
    {
        // Raising this number is what makes onUpgrade run on an existing database.
        private const val DATABASE_VERSION = 1
        const val DATABASE_NAME = "history.db"
    }
}
