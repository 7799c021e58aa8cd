/*
 * Gives each download state the integer code that DownloadEvent.toMap emits.
 */
package app.permission

enum class DownloadState(val value: Int) {
    PROGRESS(1),
    DONE(2),
    ERROR(3)
}
