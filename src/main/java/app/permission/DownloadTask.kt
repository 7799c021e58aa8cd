/*
 * Streams an HTTP resource into a file and reports percent progress and a final result(success,
 * url) through suspend callbacks. download() replaces the file and connects, and on status 200
 * copies the body in 4 KB chunks. cancel() may run on another thread: it disconnects the shared
 * connection and sets the flag that stops the loop. An exception during the transfer deletes the
 * partial file and reports false. Tasks are equal by url alone.
 */
package app.permission

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

class DownloadTask(
    val url: String,
    private val folderSave: String,
    private val fileName: String,
    private val progress: suspend (Double) -> Unit,
    private val result: suspend (Boolean, String) -> Unit,
) {
    @Volatile
    private var cancelled = false
    @Volatile
    private var connection: HttpURLConnection? = null

    /**
     * Disconnecting first can break a blocked read, so the loop does not wait for the next chunk
     * to arrive.
     */
    fun cancel() {
        connection?.disconnect()
        cancelled = true
    }

    suspend fun download() {
        var outputStream: OutputStream? = null
        var inputStream: InputStream? = null
        val fileSave = File(folderSave, fileName)
        // A missing file is created empty and an existing one is deleted; FileOutputStream below
        // then writes it afresh.
        if (!fileSave.exists()) {
            fileSave.createNewFile()
        } else {
            fileSave.delete()
        }
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection!!.connect()

            // Any status other than 200 disconnects, reports failure and returns at once.
            if (connection!!.responseCode != HttpURLConnection.HTTP_OK) {
                connection!!.disconnect()
                result.invoke(false, url)
                return
            } else {
                val lengthOfFile = connection!!.contentLength
                inputStream = connection!!.inputStream
                outputStream = FileOutputStream(fileSave)

                val data = ByteArray(4096)
                var total: Long = 0
                var count: Int
                var time = System.currentTimeMillis()
                // The read happens before the flag check, so after a cancel one more chunk may be
                // read but not written.
                while (inputStream.read(data).also { count = it } != -1 && !cancelled) {
                    total += count
                    // publishing the progress...
                    if (lengthOfFile > 0 && System.currentTimeMillis() - time >= 200) {
                        time = System.currentTimeMillis()
                        val percent = (100 * total).toDouble() / lengthOfFile
                        progress.invoke(percent)
                    }
                    outputStream.write(data, 0, count)
                }
                outputStream.close()
                inputStream.close()
                connection!!.disconnect()
                if (!cancelled) {
                    result.invoke(true, url)
                }
                return
            }
        } catch (e: Exception) {
            // Ignored
        }
        // Reached only after an exception: closes whichever streams were opened, then deletes the
        // partial file.
        try {
            outputStream?.close()
            inputStream?.close()
            fileSave.delete()
        } catch (ignored: IOException) {
        }
        if (connection != null) {
            connection!!.disconnect()
        }
        result.invoke(false, url)
    }


    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (javaClass != other?.javaClass)
            return false
        other as DownloadTask
        return url == other.url
    }

    override fun hashCode(): Int {
        return url.hashCode()
    }
}
