package ai.dorvatia.actionfeed.core.data

/** Injectable wall clock in epoch milliseconds. */
fun interface Clock {
    /**
     * Epoch milliseconds from System.currentTimeMillis, so values move when the device clock
     * changes.
     */
    fun nowEpochMs(): Long
}
