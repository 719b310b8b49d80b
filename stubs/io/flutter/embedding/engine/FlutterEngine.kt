// Stand-in for the Flutter engine: the host that loads this code. It runs no Dart; its messenger is
// the Dart side's end of the channels.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    /** Attaches each added plugin to the engine, and the ActivityAware ones to the activity. */
    inner class Plugins {
        private val added = mutableListOf<FlutterPlugin>()
        private var activityBinding: ActivityPluginBinding? = null

        fun add(plugin: FlutterPlugin) {
            added += plugin
            plugin.onAttachedToEngine(pluginBinding)
            activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
        }

        fun attachToActivity(binding: ActivityPluginBinding) {
            activityBinding = binding
            added.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
        }

        fun detachFromActivity() {
            activityBinding = null
            added.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
        }
    }

    val dartExecutor = DartExecutor()
    val plugins = Plugins()
    private val pluginBinding = FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger)
}
