package com.example.autocallbackapp.service

/**
 * One callback per number per call: CallMonitorService and PhoneCallReceiver both react to the
 * same call, and only the first to ask within WINDOW_MS gets true. Process-wide and thread-safe.
 */
object CallDispatchLock {
    private const val WINDOW_MS = 60_000L
    private val lastDispatch = HashMap<String, Long>()

    @Synchronized
    fun shouldDispatch(number: String, now: Long = System.currentTimeMillis()): Boolean {
        val key = number.replace(Regex("[^0-9]"), "")
        val last = lastDispatch[key]
        if (last != null && now - last < WINDOW_MS) return false
        lastDispatch[key] = now
        return true
    }
}
