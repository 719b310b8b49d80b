/*
 * Lets Flutter switch push text-to-speech on or off and ask for text to be spoken. The switch
 * lives in a private SharedPreferences file, and the companion's static read and write functions
 * let other Android code check it with any Context, without a plugin instance. A speakText call
 * becomes an Intent carrying the text, title, body and notification flag, which is handed to a
 * foreground TTS service. Both calls need the application context, which is set on attach and
 * cleared on detach.
 */
package app.bridge

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.edit
import com.lorrarel.exchange.TtsForegroundService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter 层调用的方法：
 * - setPushTtsEnable(enabled: Boolean): 设置推送 TTS 开关
 * - speakText(speech_text, title, body, needShowNotification): 播放 TTS 文本
 *
 * 说明:
 * - 通过 SharedPreferences 持久化推送 TTS 开关设置。
 * - 通过启动 Android 前台服务执行 TTS 播放。
 */
class PushTtsPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    companion object {
        private val TAG = PushTtsPlugin::class.java.name

        /**
         * Returns false until a value has been written, so push TTS starts switched off.
         */
        fun isPushTtsEnabled(context: Context): Boolean {
            val prefs = context.getSharedPreferences("push_tts_prefs", Context.MODE_PRIVATE)
            return prefs.getBoolean("push_tts_enable", false)
        }

        fun setPushTtsEnabled(context: Context, enabled: Boolean) {
            val prefs = context.getSharedPreferences("push_tts_prefs", Context.MODE_PRIVATE)
            // The core-ktx edit block applies rather than commits: in-process reads see the new
            // value at once, while the disk write happens asynchronously.
            prefs.edit {
                putBoolean("push_tts_enable", enabled)
            }
            Log.d(TAG, "TTS 开关已设置为: $enabled")
        }
    }

    private lateinit var channel: MethodChannel
    private var context: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.exchange.push_tts_enable")
        channel.setMethodCallHandler(this)
        Log.d(TAG, "推送 TTS 开关 MethodChannel 已注册: com.exchange.push_tts_enable")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        context = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "setPushTtsEnable") {
            // A missing or non-Boolean argument counts as true, unlike the stored default of
            // false; for example, a call with no argument switches push TTS on.
            val enabled = call.arguments as? Boolean ?: true
            context?.let { ctx ->
                setPushTtsEnabled(ctx, enabled)
                result.success(true)
                Log.d(TAG, "收到 setPushTtsEnable 调用，设置为: $enabled")
            } ?: run {
                result.error("CONTEXT_NULL", "Context 为空，无法保存设置", null)
                Log.e(TAG, "Context 为空，无法保存 TTS 开关设置")
            }
        } else if (call.method == "speakText") {
            // The call answers false with no error when arguments are null or speech_text is
            // blank, CONTEXT_NULL when the plugin is detached, and START_SERVICE_FAILED when the
            // service cannot be started.
            val arguments = call.arguments as HashMap<String, Any?>?
            if (arguments != null) {
                Log.e(TAG, "speakText--------> ${arguments}")
                context?.let { ctx ->
                    val speechText = arguments["speech_text"]?.toString()
                    // Text made only of whitespace counts as missing, so no service is started for
                    // it.
                    if (!speechText.isNullOrBlank()) {
                        val title = arguments["title"]?.toString()
                        val body = arguments["body"]?.toString()
                        // A missing flag means no notification is shown; a non-Boolean one throws.
                        val needShowNotification = arguments["needShowNotification"] as Boolean? ?: false
                        
                        // 直接启动前台服务进行 TTS 播放
                        val intent = Intent(ctx, TtsForegroundService::class.java).apply {
                            // The action string and the four extra keys must match what the TTS
                            // service reads; title and body may be null extras.
                            action = "com.lorrarel.exchange.START_TTS"
                            putExtra("extra_text", speechText)
                            putExtra("extra_title", title)
                            putExtra("extra_content", body)
                            putExtra("extra_showNotification", needShowNotification)
                        }
                        
                        // Failures to start the service are caught and returned to Flutter as an
                        // error instead of escaping the handler.
                        try {
                            // From API 26, starting a service from the background is restricted,
                            // so startForegroundService is used there; the service must then call
                            // startForeground promptly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                ctx.startForegroundService(intent)
                            } else {
                                ctx.startService(intent)
                            }
                            Log.d(TAG, "已启动 TTS 前台服务")
                            result.success(true)
                        } catch (e: Exception) {
                            Log.e(TAG, "启动 TTS 前台服务失败: ${e.message}", e)
                            result.error("START_SERVICE_FAILED", "启动 TTS 前台服务失败: ${e.message}", null)
                        }
                    } else {
                        Log.w(TAG, "speech_text 为空，跳过启动 TTS 前台服务")
                        result.success(false)
                    }
                } ?: result.error("CONTEXT_NULL", "Context 为空，无法启动 TTS 前台服务", null)
            } else {
                result.success(false)
            }
        } else {
            result.notImplemented()
            Log.w(TAG, "未实现的方法: ${call.method}")
        }
    }
}
