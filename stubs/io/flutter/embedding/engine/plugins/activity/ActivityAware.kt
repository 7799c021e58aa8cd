/*
 * Stand-in for the Flutter embedding's activity-aware plug-in interface and its binding, which
 * hands permission answers and activity results to the listeners that plug-ins add.
 */
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/**
 * Unlike the real binding, this one has no way to remove a listener once added.
 */
class ActivityPluginBinding(val activity: Activity) {
    internal val permissionListeners = mutableListOf<PluginRegistry.RequestPermissionsResultListener>()
    internal val resultListeners = mutableListOf<PluginRegistry.ActivityResultListener>()

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        permissionListeners += listener
    }

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        resultListeners += listener
    }
}
