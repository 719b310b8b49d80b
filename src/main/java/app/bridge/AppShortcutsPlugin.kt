/*
 * Bridges a Flutter method channel and Android dynamic app shortcuts in both directions. Flutter
 * sends a list of item maps through setShortcutItems. The plugin stores it in the companion's
 * pendingItems and turns up to five items into ShortcutInfo entries, whose launch Intents reopen
 * the attached Activity with the item fields as extras. When such an Intent arrives, handleIntent
 * rebuilds the item map and sends it back over the shared channel as onShortcutSelected. The
 * companion holds the channel, the plugin instance and the pending list, so Activity code can call
 * refreshPendingShortcuts and handleIntent without a plugin reference.
 */
package app.bridge

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import secure.webview.R

class AppShortcutsPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    /**
     * Set and cleared by the four ActivityAware callbacks; while it is null, setShortcutItems
     * answers false.
     */
    private var activity: Activity? = null
    
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "com.exchange.app_shortcuts")
        channel.setMethodCallHandler(this)
        // 设置静态引用，供其他 Activity 使用
        sharedChannel = channel
        // The companion keeps these references so refreshPendingShortcuts and handleIntent can
        // reach the plugin and channel; onDetachedFromEngine clears them again.
        instance = this
    }
    
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        sharedChannel = null
        instance = null
    }
    
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }
    
    override fun onDetachedFromActivity() {
        activity = null
    }
    
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }
    
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }
    
    /**
     * Only setShortcutItems is handled. It answers true after the shortcuts are built, and false
     * below API 25 (where ShortcutManager does not exist), when items is missing or not a list, or
     * when no Activity is attached.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setShortcutItems" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    val arguments = call.arguments as? Map<String, Any>
                    val items = arguments?.get("items") as? List<Map<String, Any>>
                    if (items != null && activity != null) {
                        updateShortcuts(items)
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                } else {
                    result.success(false)
                }
            }
            else -> {
                result.notImplemented()
            }
        }
    }
    
    /**
     * Two names map to compiled drawable references; any other name is looked up by string among
     * the app's drawables, and getIdentifier returns 0 when nothing matches, which the caller
     * treats as no icon.
     */
    private fun resolveIconResource(activity: Activity, iconName: String): Int {
        // 先检查是否是项目自定义图标
        when (iconName) {
            "ic_qrcode" -> return R.drawable.ic_qrcode
            "ic_qrcode_scanner" -> return R.drawable.ic_qrcode_scanner
        }
        
        return activity.resources.getIdentifier(
            iconName,
            "drawable",
            activity.packageName
        )
    }
    
    private fun updateShortcuts(items: List<Map<String, Any>>) {
        // Storing the list before publishing lets refreshPendingShortcuts rebuild the same
        // shortcuts later with another Activity.
        val currentActivity = activity ?: return
        pendingItems = items
        // 立即生效
        publishShortcuts(currentActivity)
    }
    
    private fun publishShortcuts(activity: Activity) {
        // Builds from pendingItems rather than an argument, so it serves both a new list and a
        // later refresh. Example: seven items yield shortcuts from only the first five.
        val items = pendingItems ?: return
        
        val shortcutManager = activity.getSystemService(ShortcutManager::class.java)
        val shortcuts = mutableListOf<ShortcutInfo>()
        
        // 只取前5个
        for (item in items.take(5)) {
            // Missing or non-String fields become empty strings; subtitle alone stays nullable so
            // an absent one skips the long label.
            val id = item["id"] as? String ?: ""
            val title = item["title"] as? String ?: ""
            val subtitle = item["subtitle"] as? String
            val type = item["type"] as? String ?: ""
            
            // 创建打开当前 Activity 的 Intent
            val intent = Intent(activity, activity.javaClass).apply {
                action = Intent.ACTION_VIEW
                // These extras are the ones handleIntent reads back; renaming a key on one side
                // breaks the round trip.
                putExtra("shortcut_id", id)
                putExtra("shortcut_type", type)
                putExtra("shortcut_title", title)
                putExtra("shortcut_subtitle", subtitle ?: "")
            }
            
            // 创建快捷方式 Builder
            val builder = ShortcutInfo.Builder(activity, id)
                .setShortLabel(title)
                .setIntent(intent)
            
            // 如果 subtitle 不为空，设置长标签
            if (!subtitle.isNullOrEmpty()) {
                builder.setLongLabel(subtitle)
            }
            
            // 设置图标
            val iconName = item["iconName"] as? String
            if (!iconName.isNullOrEmpty()) {
                // Icon lookup failures are only logged, and the shortcut is still published
                // without an icon.
                try {
                    // 获取资源 ID
                    val resourceId = resolveIconResource(activity, iconName)
                    if (resourceId != 0) {
                        val icon = Icon.createWithResource(activity, resourceId)
                        builder.setIcon(icon)
                        Log.d("AppShortcuts", "设置快捷方式图标成功: $iconName (resourceId: $resourceId)")
                    } else {
                        Log.w("AppShortcuts", "未找到图标资源: $iconName")
                        // 如果找不到图标，不设置图标（使用默认）
                    }
                } catch (e: Exception) {
                    Log.e("AppShortcuts", "设置图标时出错: $iconName", e)
                    // 如果出错，不设置图标（使用默认）
                }
            } else {
                Log.d("AppShortcuts", "快捷方式 $id 没有设置图标名称")
            }
            
            val shortcut = builder.build()
            shortcuts.add(shortcut)
        }
        
        // 通过 ShortcutManager 设置动态快捷方式
        // setDynamicShortcuts 可以替换整个列表，自动处理添加/删除
        shortcutManager?.setDynamicShortcuts(shortcuts)
    }
    
    // 保存待更新的快捷方式列表
    companion object {
        private var sharedChannel: MethodChannel? = null
        private var instance: AppShortcutsPlugin? = null
        /**
         * Written only by updateShortcuts and never cleared, so it keeps the last list received
         * even after the engine detaches.
         */
        private var pendingItems: List<Map<String, Any>>? = null
        /**
         * Compared with ==, which for Intent is object identity, so only the same Intent instance
         * delivered twice is skipped, not a new Intent with equal extras.
         */
        private var lastShortcutIntent: Intent? = null
        
        /**
         * Republishes the stored list with the given Activity; it does nothing below API 25,
         * before any list was received, or while no plugin instance is attached.
         */
        fun refreshPendingShortcuts(activity: Activity) {
            // 如果有待更新的快捷方式列表，刷新它们
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && pendingItems != null) {
                instance?.let { plugin ->
                    plugin.publishShortcuts(activity)
                }
            }
        }
        
        /**
         * Both shortcut_id and shortcut_type must be present; any other Intent, including null,
         * resets the duplicate guard. Example: Intent A is forwarded, A again is skipped, a plain
         * launch clears the guard, and A would then be forwarded again.
         */
        fun handleIntent(intent: Intent?) {
            val shortcutId = intent?.getStringExtra("shortcut_id")
            val shortcutType = intent?.getStringExtra("shortcut_type")
            
            if (intent != null && shortcutId != null && shortcutType != null) {
                // 检查是否是同一个 Intent，避免重复处理
                if (lastShortcutIntent == intent) {
                    Log.d("AppShortcuts", "跳过重复的快捷方式 Intent: $shortcutId")
                    return
                }
                lastShortcutIntent = intent
                
                // 从 Intent 中恢复快捷方式数据
                val title = intent.getStringExtra("shortcut_title") ?: ""
                val subtitle = intent.getStringExtra("shortcut_subtitle") ?: ""
                
                val shortcutItem = mapOf(
                    "id" to shortcutId,
                    "title" to title,
                    "subtitle" to subtitle,
                    "type" to shortcutType
                )
                // With the engine detached the channel is null and the selection is dropped, yet
                // the guard already holds this Intent, so a repeat is still skipped.
                sharedChannel?.invokeMethod("onShortcutSelected", shortcutItem)
            } else {
                lastShortcutIntent = null
            }
        }
    }
}
