/*
 * Enumerates the categories of failure an app update can report.
 */
package ai.dorvatia.actionfeed.core.data

enum class AppUpdateErrorKind {
    Offline,
    Timeout,
    Unreachable,
    Server,
    Manifest,
    PackageMismatch,
    SignerMismatch,
    HashMismatch,
}
