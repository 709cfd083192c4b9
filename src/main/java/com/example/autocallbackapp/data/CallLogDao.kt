/*
 * Reads and writes call_logs. Calls block, so callers run them off the main thread. getAllLogs is
 * one LiveData per database, newest first, posted again after every insert and clear.
 */
package com.example.autocallbackapp.data

import android.content.ContentValues
import android.database.sqlite.SQLiteOpenHelper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class CallLogDao internal constructor(private val helper: SQLiteOpenHelper) {

    private val logs = MutableLiveData<List<CallLogEntity>>()

    fun insertLog(e: CallLogEntity) {
        val values = ContentValues().apply {
            if (e.id != 0L) put("id", e.id)
            put("phoneNumber", e.phoneNumber)
            put("timestamp", e.timestamp)
            put("status", e.status)
            put("messageType", e.messageType)
            put("matchedRule", e.matchedRule)
            put("reason", e.reason)
        }
        helper.writableDatabase.insert(TABLE, null, values)
        refresh()
    }

    fun getAllLogs(): LiveData<List<CallLogEntity>> {
        if (logs.value == null) refresh()
        return logs
    }

    /** Last time a message was sent to [number]: MAX(timestamp) of its SUCCESS rows, or null. */
    fun getLastSentTime(number: String): Long? =
        helper.readableDatabase.rawQuery(
            "SELECT MAX(timestamp) FROM $TABLE WHERE phoneNumber = ? AND status = ?",
            arrayOf(number, "SUCCESS")
        ).use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null }

    fun clearAllLogs() {
        helper.writableDatabase.delete(TABLE, null, null)
        refresh()
    }

    private fun refresh() {
        val list = helper.readableDatabase.query(TABLE, COLUMNS, null, null, null, null, "timestamp DESC, id DESC").use { c ->
            buildList {
                while (c.moveToNext()) {
                    add(CallLogEntity(c.getLong(0), c.getString(1), c.getLong(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6)))
                }
            }
        }
        logs.postValue(list)
    }

    internal companion object {
        const val TABLE = "call_logs"
        val COLUMNS = arrayOf("id", "phoneNumber", "timestamp", "status", "messageType", "matchedRule", "reason")
    }
}
