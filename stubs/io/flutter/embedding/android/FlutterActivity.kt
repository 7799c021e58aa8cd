/*
 * Stand-in for the Flutter embedding's activity: it creates an engine when it is created, lets
 * configureFlutterEngine register the plug-ins, attaches them to itself, hands permission answers
 * and activity results on to them, and cleans up and detaches when it is destroyed.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    val context: Context get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No Dart entrypoint runs and no Flutter view is set as content; the engine only holds
        // channels, platform views and plug-ins.
        val engine = FlutterEngine(this).also { flutterEngine = it }
        engine.plugins.attachToActivity(this)
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
    }

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        flutterEngine?.plugins?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        flutterEngine?.plugins?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        flutterEngine?.let {
            cleanUpFlutterEngine(it)
            it.plugins.detachFromActivity()
            it.plugins.removeAll()
        }
        flutterEngine = null
        super.onDestroy()
    }
}
