package ai.dorvatia.actionfeed.core.network

/** Whether the device currently has network connectivity. */
interface ConnectivityChecker {
    /**
     * Reports the state only at call time; callers must call again to see changes.
     */
    fun isOnline(): Boolean
}
