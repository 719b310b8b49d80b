/*
 * Runs text-to-speech as a foreground service. Each START_TTS intent raises or refreshes the
 * notification under id 1001 and creates the TextToSpeech engine if none exists. It then either
 * speaks the text at once or parks it in pendingText until onInit reports the engine ready. onInit
 * picks an English locale with fallbacks, sets speech audio attributes, flips isTtsReady and
 * speaks any parked text. The finish and failure paths call stopForeground(true) then stopSelf,
 * and onDestroy stops and releases the engine.
 */
package com.lorrarel.exchange

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.os.IBinder
import android.speech.tts.TextToSpeech
import androidx.core.app.NotificationCompat

// TTS 前台服务
class TtsForegroundService : Service(), TextToSpeech.OnInitListener {
    private var tts: TextToSpeech? = null
    /**
     * Set true only by a successful onInit with a non-null engine and never reset, so it gates
     * direct speaking in onStartCommand.
     */
    private var isTtsReady = false // 标记 TTS 是否已初始化
    /**
     * Holds only the latest text: a second START_TTS arriving before onInit overwrites the first,
     * so only the last one is spoken.
     */
    private var pendingText: String? = null // 保存待播放的文本，等待 onInit 回调
    /**
     * Decides whether showNotification calls startForeground or only notify; onCreate's call flips
     * it before any intent is handled.
     */
    private var isForegroundStarted = false // 标记前台服务是否已启动

    // 创建通知
    private fun buildNotification(title: String, content: String): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent,
        // updating it rather than creating another.
        val pending = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // 如果图标资源不存在，使用系统默认图标
        val iconRes = resources.getIdentifier("ic_launcher", "mipmap", packageName)
        // getIdentifier returns 0 when no such resource exists, which selects the platform info
        // icon.
        val finalIconRes = if (iconRes != 0) iconRes else android.R.drawable.ic_dialog_info
        // The channel id must match the one in createNotificationChannel. An empty title also
        // means low priority, so onCreate's ("", "") call yields "TTS" / "TTS Speaking" at
        // PRIORITY_LOW.
        return NotificationCompat.Builder(this, "tts_foreground_channel")
            .setContentTitle(if (title.isEmpty()) "TTS" else title)
            .setContentText(if (content.isEmpty()) "TTS Speaking" else content)
            .setSmallIcon(finalIconRes)
            .setContentIntent(pending)
            .setOngoing(false)
            .setAutoCancel(true)
            .setPriority(if (title.isEmpty()) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_HIGH)
            .build()
    }

    // 创建通知渠道（Android 8.0+ 必须）
    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; on older releases NotificationCompat
        // ignores the channel id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val manager = getSystemService(android.app.NotificationManager::class.java)
            if (manager != null) {
                val channel = android.app.NotificationChannel(
                    "tts_foreground_channel",
                    "TTS Foreground",
                    android.app.NotificationManager.IMPORTANCE_LOW // 使用低重要性，避免发出声音
                )
                channel.description = "用于后台 TTS 播放"
                // Calling this again with an existing id, on each service creation, does not add a
                // second channel.
                manager.createNotificationChannel(channel)
            }
        }
    }

    // 显示前台通知
    private fun showNotification(title: String, content: String) {
        val notification = buildNotification(title, content)
        if (!isForegroundStarted) {
            // 首次调用 startForeground（传入非空 notification）
            android.util.Log.d("TtsForegroundService", "首次调用 startForeground")
            // The same id 1001 is reused below, so later notify calls replace this foreground
            // notification instead of adding one.
            startForeground(1001, notification)
            isForegroundStarted = true
        } else {
            // 已在前台，仅更新通知内容
            android.util.Log.d("TtsForegroundService", "服务已在前台，更新通知内容")
            val nm = androidx.core.app.NotificationManagerCompat.from(this)
            nm.notify(1001, notification)
        }
    }

        // 初始化 TTS 引擎
    private fun initTts() {
        // Engine setup is asynchronous: onInit on this service fires later, so text must wait on
        // isTtsReady or pendingText.
        tts = TextToSpeech(this, this)
        android.util.Log.d("TtsForegroundService", "开始初始化 TTS")
    }

    // 播放指定文本
    private fun speakText(text: String) {
        if (tts == null) {
            android.util.Log.e("TtsForegroundService", "TTS 引擎为 null，无法播放")
            stopForeground(true)
            stopSelf()
            return
        }

        android.util.Log.d("TtsForegroundService", "准备播放文本: $text (长度: ${text.length})")
        android.util.Log.d("TtsForegroundService", "TTS 引擎状态 - 语言: ${tts?.language}")
        
        // 检查文本是否为空
        if (text.isBlank()) {
            android.util.Log.w("TtsForegroundService", "文本为空，无法播放")
            stopForeground(true)
            stopSelf()
            return
        }
        
        // The listener is replaced on every call; only completion or error of the utterance ends
        // the service.
        tts?.setOnUtteranceProgressListener(object : android.speech.tts.UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                android.util.Log.d("TtsForegroundService", "TTS 开始播放: $utteranceId")
            }
            override fun onDone(utteranceId: String?) {
                android.util.Log.d("TtsForegroundService", "TTS 播放完成: $utteranceId")
                // 延迟100ms后停止服务
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    stopForeground(true)
                    stopSelf()
                }, 100)
            }
            override fun onError(utteranceId: String?) {
                android.util.Log.e("TtsForegroundService", "TTS 播放出错: $utteranceId")
                stopForeground(true)
                stopSelf()
            }
        })
        
        // 停止之前的播放（如果有的话）
        tts?.stop()
        
        // A fixed utterance id means every callback carries "tts_foreground_service". If tts
        // became null, result is null rather than ERROR and the else branch logs it.
        val result = tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "tts_foreground_service")
        if (result == TextToSpeech.ERROR) {
            android.util.Log.e("TtsForegroundService", "TTS 播放失败，返回码: $result")
            android.util.Log.e("TtsForegroundService", "可能的原因: 语言包不可用、文本编码问题、音频焦点被占用")
            stopForeground(true)
            stopSelf()
        } else {
            android.util.Log.d("TtsForegroundService", "TTS 播放请求已发送，返回码: $result (0=SUCCESS, -1=ERROR)")
        }
    }

    override fun onCreate() {
        super.onCreate()
        
        createNotificationChannel()
        // onCreate runs before the first onStartCommand, so the placeholder notification is up
        // before any intent is read.
        showNotification("", "")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            android.util.Log.d("TtsForegroundService", "onStartCommand 被调用，action: ${intent?.action}, isTtsReady: $isTtsReady, tts: $tts")
            when(intent?.action) {
                "com.lorrarel.exchange.START_TTS" -> {
                    val text = intent.getStringExtra("extra_text") ?: ""
                    val title = intent.getStringExtra("extra_title") ?: ""
                    val content = intent.getStringExtra("extra_content") ?: ""
                    // When false, blanks are passed, giving the placeholder text at low priority
                    // even if a title was supplied.
                    val showNotification = intent.getBooleanExtra("extra_showNotification", false)
                    showNotification(
                        if (showNotification) title else "",
                        if (showNotification) content else ""
                    )
                    // One engine per service instance; later intents reuse it until onDestroy
                    // clears it.
                    if (tts == null) {
                        initTts()
                    }
                    if (text.isNotEmpty()) {
                        android.util.Log.d("TtsForegroundService", "前台服务通知已显示")
                        // Before onInit succeeds the text is stored instead, and onInit speaks it.
                        if (isTtsReady && tts != null) {
                            android.util.Log.d("TtsForegroundService", "TTS 已就绪，直接播放")
                            speakText(text)
                        } else {
                            pendingText = text
                            android.util.Log.d("TtsForegroundService", "TTS 未就绪，保存待播放文本: $text，等待 onInit 回调")
                        }
                    } else {
                        android.util.Log.w("TtsForegroundService", "文本为空，不播放")
                        // An empty text ends the service even though the notification was just
                        // shown.
                        stopForeground(true)
                        stopSelf()
                    }
                }
                else -> {
                    // A null intent also lands here, because intent?.action is then null.
                    android.util.Log.w("TtsForegroundService", "收到未知 action: ${intent?.action}，停止服务")
                    stopForeground(true)
                    stopSelf()
                }
            }
        } catch (e: Throwable) {
            android.util.Log.e("TtsForegroundService", "onStartCommand 执行异常: ${e.message}", e)
            stopForeground(true)
            stopSelf()
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated with a null
        // intent.
        return START_NOT_STICKY
    }

    override fun onInit(status: Int) {
        android.util.Log.d("TtsForegroundService", "onInit 回调被触发，status: $status")
        if (status == TextToSpeech.SUCCESS) {
            // The local copy allows smart casts on a mutable property.
            val tts = this.tts
            if (tts != null) {
                // 设置英语语言包
                val result = tts.setLanguage(java.util.Locale.ENGLISH)
                android.util.Log.d("TtsForegroundService", "尝试设置英语语言包，结果: $result")
                
                // Fallback chain ENGLISH → US → UK → device default. For example, if ENGLISH gives
                // LANG_MISSING_DATA and US gives LANG_COUNTRY_AVAILABLE, US is kept.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    android.util.Log.w("TtsForegroundService", "英语语言包不可用，尝试使用美式英语")
                    // 尝试使用美式英语
                    val usResult = tts.setLanguage(java.util.Locale.US)
                    if (usResult == TextToSpeech.LANG_MISSING_DATA || usResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                        android.util.Log.w("TtsForegroundService", "美式英语也不可用，尝试英式英语")
                        // 尝试使用英式英语
                        val ukResult = tts.setLanguage(java.util.Locale.UK)
                        if (ukResult == TextToSpeech.LANG_MISSING_DATA || ukResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                            android.util.Log.e("TtsForegroundService", "所有英语语言包都不可用，回退到系统默认语言: ${java.util.Locale.getDefault()}")
                            // The result of setting the default locale is not checked; speaking
                            // proceeds regardless.
                            tts.language = java.util.Locale.getDefault()
                        } else {
                            android.util.Log.d("TtsForegroundService", "使用英式英语语言包")
                        }
                    } else {
                        android.util.Log.d("TtsForegroundService", "使用美式英语语言包")
                    }
                } else {
                    android.util.Log.d("TtsForegroundService", "使用英语语言包成功")
                }
                
                android.util.Log.d("TtsForegroundService", "TTS 可用语言: ${tts.availableLanguages}")
                android.util.Log.d("TtsForegroundService", "当前设置的语言: ${tts.language}")
                
                // 设置音频属性
                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
                // Media usage with speech content routes output through the media stream.
                tts.setAudioAttributes(audioAttributes)
                
                // Set before the parked text is spoken, so intents arriving from now on speak
                // directly.
                isTtsReady = true
                android.util.Log.d("TtsForegroundService", "TTS 初始化成功，isTtsReady: $isTtsReady, 语言: ${tts.language}")
                
                // 检查是否有待播放的文本
                pendingText?.let { text ->
                    android.util.Log.d("TtsForegroundService", "播放待播放文本: $text")
                    speakText(text)
                    // Cleared after speakText returns, so a text is spoken at most once from here.
                    pendingText = null
                } ?: run {
                    android.util.Log.d("TtsForegroundService", "没有待播放文本")
                }
            } else {
                // With no engine the service stays in the foreground, since nothing stops it on
                // this path.
                android.util.Log.e("TtsForegroundService", "TTS 引擎为 null")
            }
        } else {
            android.util.Log.e("TtsForegroundService", "TTS 初始化失败: $status")
            // 初始化失败时，停止服务
            stopForeground(true)
            // A failed engine start ends the service, dropping any parked text.
            stopSelf()
        }
    }

    /**
     * Only started, never bound; null refuses binding.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        // stop then shutdown releases the engine; a later start builds a new instance, rerunning
        // onCreate and initTts.
        tts?.stop()
        tts?.shutdown()
        tts = null
        android.util.Log.d("TtsForegroundService", "TTS 前台服务已销毁")
    }
}
