/*
 * Carries out the wee_permission channel's work against the plugin's shared state: its application
 * context, current activity, storage request code, event sink and downloadTasks list. Permission
 * checks compare ContextCompat results with PERMISSION_GRANTED. A download is added to
 * downloadTasks on the calling thread, runs on the IO dispatcher, and leaves the list again on the
 * main thread before its last event is sent. The folder helpers resolve a name through
 * getDirectoryPath and work only on that folder's plain files.
 */
package app.permission

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The wee_permission methods that WeePermissionPlugin hands on. Folders are the app's private
 * folders, named as for getDirectoryPath.
 */
object PermissionHandlers {
    private fun isGranted(plugin: WeePermissionPlugin, permission: String) =
        ContextCompat.checkSelfPermission(plugin.appContext, permission) == PackageManager.PERMISSION_GRANTED

    fun checkStoragePermission(plugin: WeePermissionPlugin) =
        isGranted(plugin, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun checkCameraPermission(plugin: WeePermissionPlugin) = isGranted(plugin, Manifest.permission.CAMERA)

    fun requestStoragePermission(plugin: WeePermissionPlugin) {
        // activity!! throws when no activity is attached; the answer comes back through the
        // activity under storageRequestCode.
        plugin.activity!!.requestPermissions(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            plugin.storageRequestCode
        )
    }

    /**
     * Downloads url into folder/fileName off the main thread; a url that is already downloading is
     * not started again. Events reach the sink on the main thread.
     */
    fun downloadFile(plugin: WeePermissionPlugin, call: MethodCall) {
        val url = call.argument<String>("url")!!
        // withContext suspends the IO coroutine until the main thread has sent the event; while
        // eventSink is null the event is dropped.
        suspend fun send(event: DownloadEvent) = withContext(Dispatchers.Main) {
            plugin.eventSink?.success(event.toMap())
        }
        // The result callback drops every listed task with that url before its last event, so the
        // url can be downloaded again; done sends progress 100.0, failure 0.0.
        val task = DownloadTask(
            url,
            call.argument<String>("folder")!!,
            call.argument<String>("fileName")!!,
            progress = { send(DownloadEvent(url, DownloadState.PROGRESS, it)) },
            result = { done, taskUrl ->
                withContext(Dispatchers.Main) { plugin.downloadTasks.removeAll { it.url == taskUrl } }
                send(DownloadEvent(taskUrl, if (done) DownloadState.DONE else DownloadState.ERROR, if (done) 100.0 else 0.0))
            }
        )
        // Membership is decided by DownloadTask's own equality against the listed tasks.
        if (task in plugin.downloadTasks) return
        plugin.downloadTasks.add(task)
        CoroutineScope(Dispatchers.IO).launch { task.download() }
    }

    fun getWorkingDir(plugin: WeePermissionPlugin, call: MethodCall) =
        plugin.getDirectoryPath(plugin.appContext, call.arguments as String)

    /**
     * A missing folder makes listFiles answer null, which the helpers below treat as empty.
     */
    private fun folder(plugin: WeePermissionPlugin, call: MethodCall) =
        File(plugin.getDirectoryPath(plugin.appContext, call.argument<String>("folder")!!))

    /** The paths of the files in the folder. */
    fun getFileInFolder(plugin: WeePermissionPlugin, call: MethodCall) =
        folder(plugin, call).listFiles()?.filter { it.isFile }?.map { it.absolutePath } ?: listOf()

    /** Deletes the folder's files whose extension is type. */
    fun cleanTypeInFolder(plugin: WeePermissionPlugin, call: MethodCall) {
        val type = call.argument<String>("type")!!
        // extension is the text after the last dot, compared case-sensitively: with type txt,
        // a.txt is deleted, while c.pdf and a folder named s.txt stay.
        folder(plugin, call).listFiles()?.filter { it.isFile && it.extension == type }?.forEach { it.delete() }
    }

    fun cleanFileInFolder(plugin: WeePermissionPlugin, call: MethodCall) {
        // A false answer from delete, as for a missing file, is ignored.
        File(folder(plugin, call), call.argument<String>("fileName")!!).delete()
    }

    fun getTimeZone(plugin: WeePermissionPlugin): String = TimeZone.getDefault().id

    fun drawableToBitmap(drawable: Drawable): Bitmap {
        // Returns the drawable's own bitmap rather than drawing a new one.
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        // Intrinsic sizes are -1 for drawables without one, and createBitmap rejects sides below
        // 1, so each side is at least 1 pixel.
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth.coerceAtLeast(1),
            drawable.intrinsicHeight.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // Bounds match the canvas so the drawable fills the whole bitmap.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /** Writes content (text or bytes) to the URI that the create-document screen gave; answers true. */
    fun writeContentToUri(plugin: WeePermissionPlugin, call: MethodCall, result: MethodChannel.Result) {
        try {
            val content = call.argument<Any>("content")
            // Strings are encoded as UTF-8. Content that is neither a String nor a ByteArray, null
            // included, fails the cast and ends in WRITE_FAILED.
            val bytes = if (content is String) content.toByteArray() else content as ByteArray
            // A null stream from openOutputStream also throws and is reported as WRITE_FAILED; use
            // closes the stream after the write.
            plugin.appContext.contentResolver.openOutputStream(Uri.parse(call.argument<String>("uri")!!))!!
                .use { it.write(bytes) }
            result.success(true)
        } catch (e: Exception) {
            result.error("WRITE_FAILED", e.message, null)
        }
    }

    fun openAppSetting(plugin: WeePermissionPlugin) {
        // With no activity attached nothing opens; NEW_TASK lets the settings screen start outside
        // the current task.
        plugin.activity?.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", plugin.appContext.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
