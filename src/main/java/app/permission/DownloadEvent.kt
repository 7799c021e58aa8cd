/*
 * Packs a download's url, integer state code and progress into a string-keyed map.
 */
package app.permission

class DownloadEvent(
    private val url: String,
    private val state: DownloadState,
    private val progress: Double
) {
    fun toMap(): HashMap<String, Any> {
        return hashMapOf(
            "url" to url,
            "state" to state.value,
            "progress" to progress
        )
    }
}
