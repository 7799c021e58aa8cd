/*
 * Each harness builds MainActivity through Robolectric, takes its Flutter engine and messenger,
 * and acts as the Flutter side. call sends a method call and then runs the main looper so replies
 * and callbacks are delivered. sentTo and events read back what the app sent, and waitUntil polls
 * while background threads finish. The answer methods play the system: each delivers its result to
 * the activity and idles.
 */
package com.bellanex.randompicker

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts MyApp and MainActivity from the manifest and plays the Flutter side and the system's
 * dialogs, for the start command and the tests.
 */
class AppHarness {
    /**
     * setup() drives the activity through create, start and resume, so the engine exists below.
     */
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val engine = activity.flutterEngine!!
    val messenger: BinaryMessenger = engine.dartExecutor.binaryMessenger
    /**
     * The request last answered, compared by identity so one request is never answered twice.
     */
    private var answeredRequest: Any? = null
    private var nextViewId = 0

    fun call(channel: String, method: String, arguments: Any? = null): BinaryMessenger.Reply =
        messenger.call(channel, method, arguments).also { idle() }

    /** The values of the calls that the app made to Flutter under this method. */
    fun sentTo(method: String) = messenger.sent.filter { it.method == method }.map { it.value }

    /**
     * Events are what the app sent on a channel with no method name.
     */
    fun events(channel: String) = messenger.sent.filter { it.channel == channel && it.method == null }.map { it.value }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main thread while background work goes on, until done() or the time is up. */
    fun waitUntil(millis: Long = 5000, done: () -> Boolean = { false }): Boolean {
        // Polls every 20 ms, 5000 ms by default; with the default done it simply runs the looper
        // for the whole time and answers false.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return true
            Thread.sleep(20)
        }
        idle()
        return done()
    }

    /**
     * The !! throws when no factory is registered under type; each view gets the next id, counting
     * from 0.
     */
    fun createView(type: String, params: Any?) =
        engine.platformViewsController.registry.factories[type]!!.create(activity, nextViewId++, params)

    /** Answers the last permission request; rationale false after a denial is "don't ask again". */
    fun answerPermission(grant: Boolean, rationale: Boolean = true): Boolean {
        val request = shadowOf(activity).lastRequestedPermission ?: return false
        if (request === answeredRequest) return false
        answeredRequest = request
        request.requestedPermissions.forEach {
            if (grant) shadowOf(activity.application).grantPermissions(it) else shadowOf(activity.application).denyPermissions(it)
            shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(it, rationale)
        }
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested permission gets the same result code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        idle()
        return true
    }

    /** Answers the open create-document screen with a URI, or cancels it when uri is null. */
    fun answerDocument(uri: String?): Boolean {
        // nextStartedActivityForResult takes the screen off the queue, so each screen is answered
        // once.
        val started = shadowOf(activity).nextStartedActivityForResult ?: return false
        val data = uri?.let { Intent().setData(Uri.parse(it)) }
        shadowOf(activity).receiveResult(started.intent, if (uri != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        idle()
        return true
    }
}
