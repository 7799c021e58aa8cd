/*
 * Bridges a Flutter method channel named "wee_permission" to Android runtime permissions, file and
 * folder helpers, downloads, app info and screen orientation. Dart calls arrive in onMethodCall;
 * quick queries answer through the MethodChannel.Result, while permission requests and the
 * document picker answer later through channel.invokeMethod once Android reports back via
 * onRequestPermissionsResult or onActivityResult. Each permission has its own request code and two
 * flags, which turn a grant result into 0, 1 or 2 for Dart. onAttachedToEngine must run before any
 * call, and every branch that uses activity!! needs onAttachedToActivity to have run first.
 */
package app.permission

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log

import androidx.annotation.NonNull
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.PluginRegistry

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

class WeePermissionPlugin : FlutterPlugin, MethodCallHandler, ActivityAware,
    EventChannel.StreamHandler,
    PluginRegistry.RequestPermissionsResultListener,
    PluginRegistry.ActivityResultListener {
    /**
     * Set in onAttachedToActivity and onReattachedToActivityForConfigChanges and cleared in
     * onDetachedFromActivity; branches using activity!! throw while it is null, and branches using
     * activity?. silently do nothing.
     */
    var activity: FlutterActivity? = null
    /**
     * Assigned in onAttachedToEngine and used both to receive Dart calls and to push delayed
     * results back with invokeMethod.
     */
    private lateinit var channel: MethodChannel
    /**
     * Holds the sink handed over by onListen for the "WeePermissionDownload" event channel; each
     * new listen replaces it.
     */
    var eventSink: EventChannel.EventSink? = null
    lateinit var appContext: Context

    /**
     * Each permission below keeps a Requested flag, set after every result it handles, and a
     * DenialShown flag; together they decide whether a denial without rationale is reported as 0
     * or 2.
     */
    private var storagePermissionRequested = false
    private var storageDenialShown = false
    /**
     * Request codes let onRequestPermissionsResult and onActivityResult tell apart which request
     * an answer belongs to, so each must stay distinct.
     */
    private val cameraRequestCode = 1997
    private var cameraPermissionRequested = false
    private var cameraDenialShown = false
    private val microphoneRequestCode = 1998
    private var microphonePermissionRequested = false
    private var microphoneDenialShown = false
    private val notificationRequestCode = 1999
    private var notificationPermissionRequested = false
    private var notificationDenialShown = false
    private val externalStorageRequestCode = 2000
    private var externalStoragePermissionRequested = false
    private var externalStorageDenialShown = false
    private val documentPickRequestCode = 2001
    /**
     * Three helpers send under the same Dart method name, so Dart receives either a content URI
     * string (Q and above), an absolute folder path (P and below) or null when picking was
     * cancelled.
     */
    private fun postUriResult(
        plugin: WeePermissionPlugin,
        uri: Uri
    ) {
        plugin.channel.invokeMethod(
            "getExternalDocumentFolderResult",
            uri.toString()
        )
    }
    /**
     * Only compared against in onRequestPermissionsResult; the storage request itself is started
     * through PermissionHandlers.requestStoragePermission.
     */
    val storageRequestCode = 1996
    private fun postCancelledResult(plugin: WeePermissionPlugin) {
        plugin.channel.invokeMethod(
            "getExternalDocumentFolderResult",
            null
        )
    }

    private fun postFileResult(
        plugin: WeePermissionPlugin,
        file: File
    ) {
        plugin.channel.invokeMethod(
            "getExternalDocumentFolderResult",
            file.absolutePath
        )
    }

    /**
     * Consumes only results for documentPickRequestCode by returning true; any other code returns
     * false so other registered listeners can handle it.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        if (requestCode == documentPickRequestCode) {

            if (resultCode == Activity.RESULT_OK) {
                // When RESULT_OK comes with no data or no URI, nothing is posted and Dart receives
                // no answer for that pick.
                data?.data?.let { uri ->
                    Log.e("JDOE Result OK", uri.toString())
                    // Posting goes through runOnUiThread because channel calls must be made on the
                    // main thread; with no attached activity the post is skipped.
                    activity?.runOnUiThread {
                        postUriResult(plugin = this, uri = uri)
                    }
                }
            } else {
                Log.e("JDOE Error", "NOT OKKK")
                activity?.runOnUiThread {
                    postCancelledResult(plugin = this)
                }
            }
            return true
        }
        return false
    }


    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events;
    }

    override fun onCancel(arguments: Any?) {

    }

    /**
     * Context.getDir creates the folder if needed under an "app_" prefix, so subFolder "cache"
     * gives ".../app_cache/"; the trailing slash lets callers append a file name directly.
     */
    fun getDirectoryPath(context: Context, subFolder: String): String {
        val fileOrDirectory = context.getDir(subFolder, Context.MODE_PRIVATE)
        return fileOrDirectory.absolutePath + "/";
    }


    /**
     * Maps a permission answer to an Int for Dart: 1 when the first result is granted, otherwise 0
     * or 2 depending on shouldShowRequestPermissionRationale and the per-permission flags. Results
     * go out through channel.invokeMethod, not a MethodChannel.Result.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        Log.e(
            "JDOE",
            "onRequestPermissionsResult " + requestCode + "  " + grantResults + " " + permissions
        )
        // An empty grant array is returned as unhandled, and no message is sent and no flag
        // changes.
        if (grantResults.isEmpty()) {
            return false
        }
        if (requestCode == storageRequestCode) {
            // Only the first entry is checked, so for the two-permission external storage request
            // only the first permission decides the outcome.
            val granted = grantResults[0] == PackageManager.PERMISSION_GRANTED
            var result = 0
            if (!granted) {
                // When rationale would be shown, result stays 0; the flag logic below runs only
                // when Android reports that no rationale is to be shown.
                if (!activity!!.shouldShowRequestPermissionRationale(
                        permissions[0]
                    )
                ) {
                    // Trace for a denial without rationale: first answer ever gives Requested
                    // false, so DenialShown becomes true and 2 is sent; a later answer with
                    // Requested true and DenialShown already true also sends 2; Requested true
                    // with DenialShown false sets the flag and sends 0.
                    if (storagePermissionRequested) {
                        if (!storageDenialShown) {
                            storageDenialShown = true
                        } else {
                            result = 2
                        }
                    } else {
                        storageDenialShown = true
                        result = 2
                    }
                }
            } else {
                result = 1
            }

            // Dart is notified before the Requested flag is set, so the first answer is always
            // judged with Requested still false.
            channel.invokeMethod("storagePermission", result)
            storagePermissionRequested = true
            return true
        }
        // Same mapping as the storage branch, with the camera flags and the "cameraPermission"
        // Dart method.
        if (requestCode == cameraRequestCode) {
            val granted = grantResults[0] == PackageManager.PERMISSION_GRANTED
            var result = 0
            if (!granted) {
                if (!activity!!.shouldShowRequestPermissionRationale(
                        permissions[0]
                    )
                ) {
                    if (cameraPermissionRequested) {
                        if (!cameraDenialShown) {
                            cameraDenialShown = true
                        } else {
                            result = 2
                        }
                    } else {
                        cameraDenialShown = true
                        result = 2
                    }
                }
            } else {
                result = 1
            }

            channel.invokeMethod("cameraPermission", result)
            cameraPermissionRequested = true
            return true
        }
        // Same mapping, with the microphone flags and the "microphonePermission" Dart method.
        if (requestCode == microphoneRequestCode) {
            val granted = grantResults[0] == PackageManager.PERMISSION_GRANTED
            var result = 0
            if (!granted) {
                if (!activity!!.shouldShowRequestPermissionRationale(
                        permissions[0]
                    )
                ) {
                    if (microphonePermissionRequested) {
                        if (!microphoneDenialShown) {
                            microphoneDenialShown = true
                        } else {
                            result = 2
                        }
                    } else {
                        microphoneDenialShown = true
                        result = 2
                    }
                }
            } else {
                result = 1
            }

            channel.invokeMethod("microphonePermission", result)
            microphonePermissionRequested = true
            return true
        }
        // Same mapping, sent as "notificationPermissionResult", which differs from the
        // "notificationPermission" name used by the check branch.
        if (requestCode == notificationRequestCode) {
            val granted = grantResults[0] == PackageManager.PERMISSION_GRANTED
            var result = 0
            if (!granted) {
                if (!activity!!.shouldShowRequestPermissionRationale(
                        permissions[0]
                    )
                ) {
                    if (notificationPermissionRequested) {
                        if (!notificationDenialShown) {
                            notificationDenialShown = true
                        } else {
                            result = 2
                        }
                    } else {
                        notificationDenialShown = true
                        result = 2
                    }
                }
            } else {
                result = 1
            }

            channel.invokeMethod("notificationPermissionResult", result)
            notificationPermissionRequested = true
            return true
        }
        // Same mapping for the read/write external storage request, sent as
        // "externalStorageResult".
        if (requestCode == externalStorageRequestCode) {
            val granted = grantResults[0] == PackageManager.PERMISSION_GRANTED
            var result = 0
            if (!granted) {
                if (!activity!!.shouldShowRequestPermissionRationale(
                        permissions[0]
                    )
                ) {
                    if (externalStoragePermissionRequested) {
                        if (!externalStorageDenialShown) {
                            externalStorageDenialShown = true
                        } else {
                            result = 2
                        }
                    } else {
                        externalStorageDenialShown = true
                        result = 2
                    }
                }
            } else {
                result = 1
            }

            channel.invokeMethod("externalStorageResult", result)
            externalStoragePermissionRequested = true
            return true
        }
        return false
    }

    /**
     * Returns the clockwise degrees stored in EXIF: rotate 90, 180 and 270 map to those values;
     * undefined, normal and flipped or transposed orientations give 0, and an IOException while
     * reading also gives 0.
     */
    private fun getExifRotation(path: String): Int {
        try {
            val exif = ExifInterface(path)
            val orientation =
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            return when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return 0;
    }

    /**
     * Tasks are matched by URL only, so the URL string acts as the task key for cancelDownload.
     */
    val downloadTasks = mutableListOf<DownloadTask>()
    fun cancelDownload(url: String) {

        // Only the first task with the URL is cancelled, while retainAll then removes every entry
        // with that URL from the list.
        val downloadTask = downloadTasks.find {
            it.url == url
        }
        downloadTask?.cancel()
        downloadTasks.retainAll { it.url != url }
        println("After remove ${downloadTasks.size}")
    }

    /**
     * Unmatched method names fall through the when with no branch taken. Request branches finish
     * without calling result; their outcome reaches Dart later through channel.invokeMethod.
     */
    @SuppressLint("WrongThread")
    override fun onMethodCall(
        @NonNull call: MethodCall,
        @NonNull result: MethodChannel.Result
    ) {
        when (call.method) {
            "getSdkInt" -> {
                result.success(Build.VERSION.SDK_INT);
            }

            "canWriteFileToExternalStorage" -> {
                // Below Android Q the storage permission is checked; from Q on the branch answers
                // true without any check.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    result.success(PermissionHandlers.checkStoragePermission(this))
                } else {
                    result.success(true);
                }
            }

            "getExternalDocumentFolder" -> {
                // The argument must be a String, otherwise the cast throws; it is only used as the
                // suggested title of the picker on Q and above.
                val fileName = call.arguments as String
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    val file = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS
                    )
                    // The public Documents folder is created when missing and its path posted
                    // immediately.
                    if (!file.exists()) file.mkdir()
                    activity?.runOnUiThread {
                        postFileResult(plugin = this, file = file)
                    }
                } else {
                    // Let the user choose where to create the PDF document
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "application/pdf"
                        putExtra(Intent.EXTRA_TITLE, fileName)
                    }
                    // The chosen URI comes back through onActivityResult with
                    // documentPickRequestCode; if no activity is attached nothing starts and Dart
                    // gets no answer.
                    activity?.startActivityForResult(intent, documentPickRequestCode)
                }
            }

            "requestWriteFileToExternalStorage" -> {
                // Below Q both storage permissions are requested and answered later in
                // onRequestPermissionsResult; from Q on Dart is told 1 right away.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    activity!!.requestPermissions(
                        arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), externalStorageRequestCode
                    )
                } else {
                    channel.invokeMethod("externalStorageResult", 1)
                }
            }

            "requestStoragePermission" -> {
                // The answer arrives later as a "storagePermission" message when the request code
                // is storageRequestCode.
                PermissionHandlers.requestStoragePermission(this)
            }

            "checkStoragePermission" -> {
                result.success(PermissionHandlers.checkStoragePermission(this))
            }

            "requestCameraPermission" -> {
                // Array(1) builds a one-element array holding the camera permission.
                activity!!.requestPermissions(
                    Array(1) { Manifest.permission.CAMERA },
                    cameraRequestCode
                )
            }

            "checkCameraPermission" -> {
                result.success(
                    PermissionHandlers.checkCameraPermission(
                        this
                    )
                )
            }

            "requestMicrophonePermission" -> {
                activity!!.requestPermissions(
                    Array(1) { Manifest.permission.RECORD_AUDIO },
                    microphoneRequestCode
                )
            }

            "checkMicrophonePermission" -> {
                // Checked against the activity, so the call throws when no activity is attached.
                result.success(
                    ContextCompat.checkSelfPermission(
                        activity!!,
                        Manifest.permission.RECORD_AUDIO
                    ) == PackageManager.PERMISSION_GRANTED
                )
            }

            "hasFlashlight" -> {
                result.success(
                    appContext.packageManager.hasSystemFeature(
                        PackageManager
                            .FEATURE_CAMERA_FLASH
                    )
                )
            }

            "requestNotificationPermission" -> {
                // POST_NOTIFICATIONS exists as a runtime permission only from API 33 (TIRAMISU);
                // older versions are reported as granted with 1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    activity!!.requestPermissions(
                        Array(1) { Manifest.permission.POST_NOTIFICATIONS },
                        notificationRequestCode
                    )
                } else {
                    channel.invokeMethod("notificationPermissionResult", 1)
                }

            }

            "checkNotificationPermission" -> {
                // Defaults to 1 so versions below API 33 count as granted; the state is sent with
                // invokeMethod rather than returned through result.
                var permissionState: Int = 1
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissionState = if (ContextCompat.checkSelfPermission(
                            activity!!,
                            Manifest.permission.POST_NOTIFICATIONS
                        ) == PackageManager.PERMISSION_GRANTED
                    ) 1 else 0;
                }
                channel.invokeMethod("notificationPermission", permissionState)
            }

            "openUrl" -> {
                // The argument must be a String; Uri.parse accepts any string, and without an
                // attached activity nothing opens.
                val url = call.arguments as String
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                activity?.startActivity(intent)
            }

            "getCacheFolder" -> {
                // Trailing slash matches getDirectoryPath so Dart can append file names.
                result.success(appContext.cacheDir.absolutePath + "/");
            }

            "downloadFile" -> {
                PermissionHandlers.downloadFile(this, call)
            }

            "getWorkingDir" -> {
                result.success(PermissionHandlers.getWorkingDir(this, call))
            }

            "cancelDownload" -> {
                val url = call.arguments as String
                cancelDownload(url = url)
            }

            "getAppName" -> {
                result.success(
                    appContext.applicationInfo.loadLabel(
                        appContext.packageManager
                    ).toString()
                )
            }
            "getFileInFolder" -> {
                result.success(PermissionHandlers.getFileInFolder(this, call))
            }

            "cleanTypeInFolder" -> {
                PermissionHandlers.cleanTypeInFolder(this, call)
            }
            "cleanFileInFolder" -> {
                PermissionHandlers.cleanFileInFolder(this, call)
            }
            "getTimeZone" -> {
                result.success(PermissionHandlers.getTimeZone(this))
            }
            "checkExifImage" -> {
                // The map argument "path" is required; a missing value throws on !!.
                val path = call.argument<String?>("path")!!
                result.success(getExifRotation(path = path));
            }
            "getAppIcon" -> {
                val drawable = appContext.applicationInfo
                    .loadIcon(appContext.packageManager)
                val bitmap = PermissionHandlers.drawableToBitmap(drawable)
                val stream = ByteArrayOutputStream()
                // The icon is sent as JPEG bytes at quality 80; JPEG carries no alpha channel, so
                // transparent areas are not preserved.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
                result.success(stream.toByteArray())
            }
            "setOrientation" -> {
                val orientation = call.arguments as String
                // Only "portrait", "landscape" and "both" change the orientation; any other string
                // leaves it as it is.
                when (orientation) {
                    "portrait" -> {
                        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }

                    "landscape" -> {
                        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }

                    "both" -> {
                        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
                    }
                }
            }
            "writeContentToUri" -> {
                PermissionHandlers.writeContentToUri(this, call, result)
            }

            "openAppSetting" -> {
                PermissionHandlers.openAppSetting(this)
            }

            "openMyAppGooglePlay" -> {
                try {
                    activity?.let {
                        it.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + appContext.packageName)
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }

                } catch (e: Exception) {
                    activity?.let {
                        it.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(
                                    "https://play.google.com/store/apps/details?id=" + appContext.packageName
                                )
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }

                }
            }
        }
    }

    /**
     * Must run before any Dart call, since it assigns appContext and channel that other methods
     * read; it also registers this object on the download event channel.
     */
    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        appContext = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "wee_permission")
        channel.setMethodCallHandler(this)
        val eventChannel =
            EventChannel(flutterPluginBinding.binaryMessenger, "WeePermissionDownload")
        eventChannel.setStreamHandler(this)
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    /**
     * Listeners are added again because the new activity binding does not keep those registered on
     * the previous one.
     */
    override fun onReattachedToActivityForConfigChanges(@NonNull binding: ActivityPluginBinding) {
        activity = binding.activity as FlutterActivity
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
    }

    /**
     * Registers for both permission and activity results, without which onRequestPermissionsResult
     * and onActivityResult are never called.
     */
    override fun onAttachedToActivity(@NonNull binding: ActivityPluginBinding) {
        activity = binding.activity as FlutterActivity
        binding.addRequestPermissionsResultListener(this)
        binding.addActivityResultListener(this)
    }

    /**
     * After this, branches using activity!! throw until an activity is attached again.
     */
    override fun onDetachedFromActivity() {
        activity = null
    }
}
