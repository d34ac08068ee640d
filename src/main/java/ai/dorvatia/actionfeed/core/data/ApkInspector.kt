package ai.dorvatia.actionfeed.core.data

import java.io.File

/**
 * Inspects APK files.
 */
interface ApkInspector {
    /** Inspect [apk]. */
    fun inspect(apk: File): InspectedApk

    /**
     * Inspect the currently-installed application.
     */
    fun current(): InspectedApk?
}
