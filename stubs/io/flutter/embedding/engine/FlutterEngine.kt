/*
 * Stand-in for the Flutter engine: no Dart runs; it holds the messenger, the platform view
 * registry and the plug-ins, which it attaches to the engine and to the activity.
 */
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry

/**
 * Runs no Dart code, so nothing answers or sends on the Dart side of the messenger; the context
 * only supplies the plug-ins' application context.
 */
class FlutterEngine(context: Context) {
    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    class PlatformViewsController {
        val registry = PlatformViewRegistry()
    }

    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController()
    val plugins = Plugins(context.applicationContext, dartExecutor.binaryMessenger)

    class Plugins(context: Context, messenger: BinaryMessenger) {
        private val added = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()
        private val pluginBinding = FlutterPlugin.FlutterPluginBinding(context, messenger)
        private var activityBinding: ActivityPluginBinding? = null

        fun has(pluginClass: Class<out FlutterPlugin>) = pluginClass in added

        fun get(pluginClass: Class<out FlutterPlugin>) = added[pluginClass]

        fun add(plugin: FlutterPlugin) {
            if (has(plugin.javaClass)) return
            added[plugin.javaClass] = plugin
            plugin.onAttachedToEngine(pluginBinding)
            activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
        }

        fun removeAll() {
            added.values.forEach { it.onDetachedFromEngine(pluginBinding) }
            added.clear()
        }

        internal fun attachToActivity(activity: Activity) {
            val binding = ActivityPluginBinding(activity).also { activityBinding = it }
            added.values.forEach { (it as? ActivityAware)?.onAttachedToActivity(binding) }
        }

        internal fun detachFromActivity() {
            added.values.forEach { (it as? ActivityAware)?.onDetachedFromActivity() }
            activityBinding = null
        }

        internal fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            activityBinding?.permissionListeners?.toList()?.forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
        }

        internal fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            activityBinding?.resultListeners?.toList()?.forEach { it.onActivityResult(requestCode, resultCode, data) }
        }
    }
}
