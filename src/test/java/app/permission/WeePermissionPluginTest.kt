/*
 * Drives the wee_permission channel through AppHarness. It checks what the app answers, what it
 * sends back to Flutter, and what it does on the device: permission dialogs, API-level branches,
 * files, documents, opened screens, orientation and downloads. Dialogs are answered with
 * answerPermission and create-document screens with answerDocument. The download tests run a local
 * HttpServer, listen on the WeePermissionDownload event channel and poll with waitUntil, because
 * the work runs on a background thread while its events arrive through the main looper.
 */
package app.permission

import android.Manifest.permission.*
import android.content.Intent.*
import android.content.pm.ActivityInfo.*
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment.*
import androidx.exifinterface.media.ExifInterface
import androidx.exifinterface.media.ExifInterface.*
import com.bellanex.randompicker.AppHarness
import com.sun.net.httpserver.HttpServer
import java.io.*
import java.net.InetSocketAddress
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.setStaticField

@RunWith(RobolectricTestRunner::class)
class WeePermissionPluginTest {
    /**
     * JUnit makes a fresh instance per test, so each test gets its own started app.
     */
    private val app by lazy { AppHarness() }
    /**
     * The list of the plugin instance the engine registered, the one downloadFile adds to.
     */
    private val tasks get() = (app.engine.plugins.get(WeePermissionPlugin::class.java) as WeePermissionPlugin).downloadTasks
    private fun call(m: String, args: Any? = null, on: AppHarness = app) = on.call("wee_permission", m, args)
    private fun v(m: String, args: Any? = null) = call(m, args).value
    private fun sdk(n: Int) = setStaticField(Build.VERSION::class.java, "SDK_INT", n)
    private val kinds = listOf("Storage" to WRITE_EXTERNAL_STORAGE, "Camera" to CAMERA, "Microphone" to RECORD_AUDIO, "Notification" to POST_NOTIFICATIONS)
    /**
     * The method the app answers under: Camera gives cameraPermission, Notification gives
     * notificationPermissionResult.
     */
    private fun answer(k: String) = k.lowercase() + if (k == "Notification") "PermissionResult" else "Permission"

    @Test fun permissionRequests() {
        val first = AppHarness()
        for ((k, perm) in kinds) {
            val m = "request${k}Permission"
            // On a fresh app, a denial without rationale and then a grant give 2 then 1.
            for (g in listOf(false, true)) { call(m, on = first); first.answerPermission(g, false) }
            assertEquals(listOf(2, 1), first.sentTo(answer(k)))
            // On the shared app a denial with rationale, then two without, give 0, 0 and 2: the
            // first denial without rationale still gives 0 here.
            for (why in listOf(true, false, false)) { call(m); app.answerPermission(false, why) }
            assertEquals(listOf(0, 0, 2), app.sentTo(answer(k)))
            assertEquals(perm, shadowOf(app.activity).lastRequestedPermission.requestedPermissions.single())
        }
        call("requestWriteFileToExternalStorage") // API 29+: no dialog
        assertEquals(listOf(1), app.sentTo("externalStorageResult"))
    }

    @Test fun olderApiLevels() {
        // Starts the lazy app before lowering SDK_INT, so only the calls below run as API 28.
        app.idle()
        sdk(28)
        try {
            assertEquals(false, v("canWriteFileToExternalStorage"))
            for (grant in listOf(true, false, false)) {
                call("requestWriteFileToExternalStorage")
                // A grant, then two denials without rationale, give 1, 0 and 2.
                app.answerPermission(grant, false)
                if (grant) assertEquals(true, v("canWriteFileToExternalStorage"))
            }
            assertEquals(listOf(1, 0, 2), app.sentTo("externalStorageResult"))
            call("requestNotificationPermission"); call("checkNotificationPermission") // no dialog
            assertEquals(listOf(1, 1), app.sentTo("notificationPermissionResult") + app.sentTo("notificationPermission"))
            // At API 28 this answers the public Documents folder path at once, with no
            // create-document screen.
            call("getExternalDocumentFolder", "a.pdf")
            assertEquals(listOf(getExternalStoragePublicDirectory(DIRECTORY_DOCUMENTS).path), app.sentTo("getExternalDocumentFolderResult"))
        } finally {
            sdk(35)
        }
    }

    @Test fun permissionChecks() {
        assertEquals(true, v("canWriteFileToExternalStorage"))
        call("checkNotificationPermission")
        for ((i, k) in kinds.withIndex()) {
            shadowOf(app.activity.application).grantPermissions(k.second)
            // Grants add up: when i is 1, the three checks read true, true, false. Notification is
            // not among them; it is read from what the app sends.
            assertEquals((0..2).map { it <= i }, kinds.take(3).map { v("check${it.first}Permission") })
        }
        call("checkNotificationPermission")
        // notificationPermission is sent once before and once after POST_NOTIFICATIONS is granted.
        assertEquals(listOf(0, 1), app.sentTo("notificationPermission"))
    }

    @Test fun appAndDeviceFacts() {
        assertEquals(listOf(Build.VERSION.SDK_INT, false), listOf(v("getSdkInt"), v("hasFlashlight")))
        shadowOf(app.activity.packageManager).setSystemFeature("android.hardware.camera.flash", true)
        assertEquals(listOf(true, "Random Picker", java.util.TimeZone.getDefault().id, app.activity.cacheDir.path + "/"),
            listOf("hasFlashlight", "getAppName", "getTimeZone", "getCacheFolder").map { v(it) })
        // Only the first two bytes of the icon data are compared.
        assertEquals(listOf<Byte>(-1, -40), (v("getAppIcon") as ByteArray).take(2))
    }

    @Test fun savesADocument() {
        val uri = "content://docs/plan.pdf"
        call("getExternalDocumentFolder", "plan.pdf")
        // The create-document screen gets the requested name as its title.
        assertEquals("plan.pdf", shadowOf(app.activity).peekNextStartedActivityForResult().intent.getStringExtra(EXTRA_TITLE))
        app.answerDocument(uri)
        call("getExternalDocumentFolder", "b.pdf"); app.answerDocument(null)
        assertEquals(listOf(uri, null), app.sentTo("getExternalDocumentFolderResult"))
        val out = ByteArrayOutputStream()
        shadowOf(app.activity.contentResolver).registerOutputStream(Uri.parse(uri), out)
        for (c in listOf("hi", byteArrayOf(33), 5))
            // 5 is neither a String nor a ByteArray, so that write fails; both successful writes
            // land in the same registered stream, in order.
            assertEquals(if (c == 5) "error" else "success", call("writeContentToUri", mapOf("uri" to uri, "content" to c)).kind)
        assertEquals("hi!", out.toString())
    }

    @Test fun appFolders() {
        val dir = v("getWorkingDir", "docs") as String
        // getWorkingDir's path ends with a separator, so names are appended directly.
        listOf("a.txt", "b.txt", "c.pdf").forEach { File(dir + it).writeText(it) }
        // This folder has a txt name but survives cleanTypeInFolder and is left out of
        // getFileInFolder, since both keep only plain files.
        File(dir + "s.txt").mkdir()
        call("cleanTypeInFolder", mapOf("folder" to "docs", "type" to "txt"))
        assertEquals(setOf("c.pdf", "s.txt"), File(dir).list()!!.toSet())
        assertEquals(listOf(dir + "c.pdf"), v("getFileInFolder", mapOf("folder" to "docs")))
        call("cleanFileInFolder", mapOf("folder" to "docs", "fileName" to "c.pdf"))
        assertEquals(listOf("s.txt"), File(dir).list()!!.toList())
    }

    @Test fun photoRotation() {
        val f = File(app.activity.cacheDir, "p.jpg")
        f.outputStream().use { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // A flip carries no rotation, so it answers 0 degrees.
        for ((tag, deg) in listOf(ORIENTATION_ROTATE_90 to 90, ORIENTATION_ROTATE_180 to 180, ORIENTATION_ROTATE_270 to 270, ORIENTATION_FLIP_HORIZONTAL to 0)) {
            ExifInterface(f.path).run { setAttribute(TAG_ORIENTATION, "$tag"); saveAttributes() }
            assertEquals(deg, v("checkExifImage", mapOf("path" to f.path)))
        }
    }

    @Test fun leaveOrTurn() {
        call("openMyAppGooglePlay"); call("openAppSetting"); call("openUrl", "https://x.org/")
        // nextStartedActivity hands back the newest screen first, so the URL comes before settings
        // and the store page.
        assertEquals(listOf(ACTION_VIEW, "https://x.org/", "android.settings.APPLICATION_DETAILS_SETTINGS",
            "package:com.bellanex.randompicker", ACTION_VIEW, "market://details?id=com.bellanex.randompicker"),
            List(3) { shadowOf(app.activity).nextStartedActivity.run { listOf(action, dataString) } }.flatten())
        // Each argument maps to a requested orientation; both means the full sensor.
        for ((arg, o) in listOf("portrait" to SCREEN_ORIENTATION_PORTRAIT, "landscape" to SCREEN_ORIENTATION_LANDSCAPE, "both" to SCREEN_ORIENTATION_FULL_SENSOR)) {
            call("setOrientation", arg)
            assertEquals(o, app.activity.requestedOrientation)
        }
    }

    private var base = ""
    private val dir by lazy { v("getWorkingDir", "dl") as String }
    private fun get(path: String) = call("downloadFile", mapOf("url" to base + path, "folder" to dir, "fileName" to "f"))
    private fun event(path: String, state: Int, p: Double) = mapOf("url" to base + path, "state" to state, "progress" to p)
    private fun events() = app.events("WeePermissionDownload").map { it as Map<*, *> }

    // /ok (3 KB), /slow (5 KB): 1 KB each 300 ms; else 404
    private fun serve(test: () -> Unit) {
        // Port 0 lets the system pick a free port, read back into base below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
        server.createContext("/") { ex ->
            val kb = mapOf("/ok" to 3, "/slow" to 5)[ex.requestURI.path]
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(if (kb == null) 404 else 200, kb?.times(1000L) ?: -1)
            // At 1000 bytes per 300 ms, /ok takes about 0.9 s and /slow about 1.5 s.
            repeat(kb ?: 0) { ex.responseBody.run { write(ByteArray(1000)); flush() }; Thread.sleep(300) }
            ex.close()
        }
        base = "http://127.0.0.1:${server.address.port}"
        app.messenger.listen("WeePermissionDownload")
        try { test() } finally { server.stop(0) }
    }

    @Test fun downloadsAFile() = serve {
        get("/ok")
        assertEquals(1, tasks.size)
        // State 2 with 100.0 is the done event that the result callback sends after removing the
        // task.
        assertTrue(app.waitUntil { tasks.isEmpty() && event("/ok", 2, 100.0) == events().lastOrNull() })
        assertTrue(events().any { it["state"] == 1 && it["progress"] as Double in 1.0..99.0 })
        assertEquals(3000L, File(dir, "f").length())
        val path = File(dir, "f").canonicalPath
        // No open descriptor of this process may point at the file, so the download left it
        // closed; /proc/self/fd lists them on Linux.
        assertTrue(File("/proc/self/fd").listFiles()!!.none { runCatching { it.canonicalPath }.getOrNull() == path })
    }

    @Test fun failedDuplicateCancelledDownloads() = serve {
        get("/missing")
        // A 404 ends in a single event with progress 0.0, the failure branch of the result
        // callback.
        assertTrue(app.waitUntil { events() == listOf(event("/missing", 3, 0.0)) && tasks.isEmpty() })
        get("/slow"); get("/slow")
        assertTrue(app.waitUntil { events().size > 1 })
        // The second /slow call added no task.
        assertEquals(1, tasks.size)
        call("cancelDownload", "$base/slow")
        // The test expects cancelDownload to empty the list right away, without waiting for the IO
        // work.
        assertTrue(tasks.isEmpty())
        // 3 s is longer than the 1.5 s that /slow needs, so a download that went on would show a
        // done event.
        assertFalse(app.waitUntil(3000) { events().any { it["state"] == 2 } })
    }
}
