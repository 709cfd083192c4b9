/*
 * The call-history database (SQLite through SQLiteOpenHelper): one table, call_logs, read and
 * written through callLogDao(). One instance per application context.
 */
package com.example.autocallbackapp.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class AppDatabase private constructor(private val appContext: Context) :
    SQLiteOpenHelper(appContext, "callback_logs.db", null, 1) {

    private val dao = CallLogDao(this)

    fun callLogDao(): CallLogDao = dao

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE ${CallLogDao.TABLE} (id INTEGER PRIMARY KEY AUTOINCREMENT, phoneNumber TEXT NOT NULL, " +
                "timestamp INTEGER NOT NULL, status TEXT NOT NULL, messageType TEXT NOT NULL DEFAULT 'NONE', " +
                "matchedRule TEXT NOT NULL DEFAULT 'NONE', reason TEXT NOT NULL DEFAULT '')"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        @Volatile private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            val app = context.applicationContext ?: context
            return instance?.takeIf { it.appContext === app } ?: synchronized(this) {
                instance?.takeIf { it.appContext === app } ?: AppDatabase(app).also { instance = it }
            }
        }
    }
}
