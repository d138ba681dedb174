package de.renvodor.display.protocol

/**
 * Exponentielles Backoff für den Reconnect.
 * Verdoppelt von [initialMs] bis [maxMs].
 */
class RetryBackoff(
    private val initialMs: Long = 5_000L,
    private val maxMs: Long = 300_000L,
) {
    private var next = initialMs

    init {
        require(initialMs in 1..maxMs)
    }

    fun next(): Long {
        val now = next
        // Comparing against half of maxMs avoids overflow on doubling. The defaults give 5000,
        // 10000, … 160000, then a cap of 300000.
        next = if (now <= maxMs / 2) now * 2 else maxMs
        return now
    }

    fun reset() {
        next = initialMs
    }
}
