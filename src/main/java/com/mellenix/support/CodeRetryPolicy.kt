package com.mellenix.support

/**
 * Paces automatic code requests: the first starts at once, each later one only after a wait that
 * doubles (2, 4, 8, 16 s), and after the last attempt none, so an unreachable relay is not
 * hammered.
 */
class CodeRetryPolicy(private val attempts: Int = 5, private val firstWait: Long = 2_000) {
    private var started = 0
    private var nextAt = 0L

    val exhausted: Boolean get() = started >= attempts

    /** [now] is elapsed-realtime milliseconds; true means an attempt may start now and is counted. */
    fun beginAttempt(now: Long): Boolean {
        if (exhausted || (started > 0 && now < nextAt)) return false
        nextAt = now + (firstWait shl started)
        started++
        return true
    }

    fun reset() {
        started = 0
        nextAt = 0L
    }
}
