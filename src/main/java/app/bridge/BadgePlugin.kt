/*
 * Registers a method channel whose only handled call, clearBadge, logs and answers true without
 * changing any badge or notification; any other method name is answered as not implemented and
 * logged as a warning. The application context is stored on attach and cleared on detach, but the
 * handler never reads it.
 */
package app.bridge

import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class BadgePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private var context: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.exchange.badge")
        channel.setMethodCallHandler(this)
        Log.d("BadgePlugin", "Badge MethodChannel 已注册: com.exchange.badge")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        context = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "clearBadge") {
            // 这里只是保留接口，实际角标由系统自动管理
            Log.d("BadgePlugin", "clearBadge 调用 - Android 端保留通知，角标由系统自动管理")
            result.success(true)
        } else {
            result.notImplemented()
            Log.w("BadgePlugin", "未实现的方法: ${call.method}")
        }
    }
}
