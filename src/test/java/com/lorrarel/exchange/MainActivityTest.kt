/*
 * Launches MainActivity under Robolectric and checks how its native channels answer calls made
 * through a DartSide wrapped around the engine's binary messenger. Each test gets a freshly set-up
 * activity from launch, calls the badge, CPU monitor, push TTS and app shortcut channels by name,
 * and then reads the effects back from Android shadows: started services, posted notifications,
 * the last TextToSpeech instance and the dynamic shortcuts. Calls that native code sends toward
 * Dart appear in DartSide's received list on channels the test listens to.
 */
package com.lorrarel.exchange

import DartSide
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ShortcutManager
import android.os.Build
import android.speech.tts.TextToSpeech
import app.bridge.PushTtsPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech
import secure.webview.R

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Kept so tests can hand new intents to the running activity through newIntent.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var dart: DartSide

    @Before
    fun launch() {
        // setup() takes the activity through onCreate, so the engine exists and
        // configureFlutterEngine has run before any call; flutterEngine is null until then, hence
        // the !! below.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        dart = DartSide(controller.get().flutterEngine!!.dartExecutor.binaryMessenger)
    }

    @Test
    fun badgeClearsAndRejectsOtherMethods() {
        // clearBadge answers true, and any other method on the same channel gets notImplemented.
        assertEquals(true, dart.call("com.exchange.badge", "clearBadge"))
        assertEquals(DartSide.NotImplemented, dart.call("com.exchange.badge", "setBadge"))
    }

    @Test
    fun cpuMonitorAnswersVersionAndReadings() {
        // The expected string is built from Build.VERSION.RELEASE, so it matches whatever SDK
        // Robolectric runs.
        assertEquals("Android ${Build.VERSION.RELEASE}", dart.call("cpu_monitor", "getPlatformVersion"))
        for (method in listOf("getCpuInfo", "getSystemCpuInfo")) {
            // Both method names must answer with a map carrying the same keys.
            val info = dart.call("cpu_monitor", method) as Map<*, *>
            // The reading is taken off the main thread, so the call does not block it.
            assertFalse(dart.answeredAtOnce)
            assertEquals(Runtime.getRuntime().availableProcessors(), info["cpuCount"])
            val usage = info["cpuUsagePercentage"] as Double
            // The Double casts fail the test if a reading arrives as another number type, and
            // usage must lie in the closed range 0 to 100.
            assertTrue(usage in 0.0..100.0)
            assertTrue(info["currentFrequencyMHz"] as Double > 0 && info["maxFrequencyMHz"] as Double > 0)
            assertTrue((info["cpuModel"] as String).isNotBlank())
        }
    }

    @Test
    fun pushTtsSwitchIsSaved() {
        val context = RuntimeEnvironment.getApplication()
        // Setting false and then true shows the flag is stored and read back through
        // isPushTtsEnabled rather than left at a default.
        assertEquals(true, dart.call("com.exchange.push_tts_enable", "setPushTtsEnable", false))
        assertEquals(false, PushTtsPlugin.isPushTtsEnabled(context))
        assertEquals(true, dart.call("com.exchange.push_tts_enable", "setPushTtsEnable", true))
        assertEquals(true, PushTtsPlugin.isPushTtsEnabled(context))
    }

    /**
     * Builds the argument map that speakText reads; text is nullable so the null case can be
     * tested.
     */
    private fun speak(text: String?, showNotification: Boolean) = dart.call(
        "com.exchange.push_tts_enable", "speakText",
        hashMapOf("speech_text" to text, "title" to "BTC alert", "body" to "BTC is up 5%", "needShowNotification" to showNotification)
    )

    /**
     * Takes the next started service intent off the queue, runs TtsForegroundService through
     * onCreate and onStartCommand (flags 0, startId 1), and reads notification 1001; a speak call
     * that started the service must come first, or the intent is null.
     */
    private fun runService(): Pair<TtsForegroundService, Notification> {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        val service = Robolectric.buildService(TtsForegroundService::class.java, intent).create().startCommand(0, 1).get()
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return service to shadowOf(manager).getNotification(1001)
    }

    @Test
    fun speakTextStartsTheServiceWhichNotifiesAndSpeaksOnceReady() {
        assertEquals(true, speak("BTC is up five percent", true))
        // peek leaves the intent queued so runService can still take it.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()
        assertEquals(TtsForegroundService::class.java.name, intent.component!!.className)
        assertEquals("BTC is up five percent", intent.getStringExtra("extra_text"))
        assertEquals("BTC alert", intent.getStringExtra("extra_title"))
        assertEquals("BTC is up 5%", intent.getStringExtra("extra_content"))
        assertEquals(true, intent.getBooleanExtra("extra_showNotification", false))

        val (service, notification) = runService()
        assertEquals("BTC alert", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("BTC is up 5%", notification.extras.getString(Notification.EXTRA_TEXT))
        // The service went to the foreground under the same id 1001 that the notification was
        // posted with.
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Nothing is spoken until the init listener reports SUCCESS, which the test fires by hand.
        assertNull(tts.lastSpokenText)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("BTC is up five percent", tts.lastSpokenText)
    }

    @Test
    fun speakTextRules() {
        // Without needShowNotification the notification keeps its default text.
        assertEquals(true, speak("hello", false))
        val (_, notification) = runService()
        assertEquals("TTS", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("TTS Speaking", notification.extras.getString(Notification.EXTRA_TEXT))
        // A blank text starts nothing.
        assertEquals(false, speak("  ", true))
        assertEquals(false, speak(null, true))
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
    }

    /**
     * Even numbers get ic_qrcode and odd ones ic_qrcode_scanner; item(1), for example, has id
     * item1, subtitle Sub 1 and the scanner icon.
     */
    private fun item(i: Int) = mapOf(
        "id" to "item$i", "title" to "Title $i", "subtitle" to "Sub $i", "type" to "scan",
        "iconName" to if (i % 2 == 0) "ic_qrcode" else "ic_qrcode_scanner"
    )

    @Test
    fun shortcutsArePublishedAndTheirLaunchReachesDart() {
        dart.listen("com.exchange.app_shortcuts")
        // Six items go in but only item0 to item4 are published; the list is sorted by id so the
        // check does not depend on the order the manager returns.
        assertEquals(true, dart.call("com.exchange.app_shortcuts", "setShortcutItems", mapOf("items" to (0 until 6).map(::item))))
        val shortcuts = controller.get().getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.sortedBy { it.id }
        assertEquals((0 until 5).map { "item$it" }, shortcuts.map { it.id })
        // iconName is mapped to the drawable resource of the same name.
        assertEquals(R.drawable.ic_qrcode, shortcuts[0].icon!!.resId)
        assertEquals(R.drawable.ic_qrcode_scanner, shortcuts[1].icon!!.resId)
        assertEquals("Sub 1", shortcuts[1].longLabel)

        // Relaunching through a shortcut's intent sends onShortcutSelected with id, title,
        // subtitle and type; iconName is not passed on.
        controller.newIntent(shortcuts[1].intent)
        assertEquals("onShortcutSelected", dart.received.single().method)
        assertEquals(mapOf("id" to "item1", "title" to "Title 1", "subtitle" to "Sub 1", "type" to "scan"), dart.received.single().arguments)
    }

    @Test
    fun shortcutRules() {
        dart.listen("com.exchange.app_shortcuts")
        // A map without an items key is answered with false.
        assertEquals(false, dart.call("com.exchange.app_shortcuts", "setShortcutItems", mapOf("other" to 1)))
        // The same launch intent twice is handled once; another intent in between resets that.
        val shortcutIntent = android.content.Intent(controller.get(), MainActivity::class.java)
            .putExtra("shortcut_id", "x").putExtra("shortcut_type", "scan")
        controller.newIntent(shortcutIntent)
        controller.newIntent(shortcutIntent)
        assertEquals(1, dart.received.size)
        // Title and subtitle extras that are missing arrive as empty strings.
        assertEquals(mapOf("id" to "x", "title" to "", "subtitle" to "", "type" to "scan"), dart.received[0].arguments)
        // An intent without shortcut extras clears the remembered launch, so the repeat that
        // follows is delivered again.
        controller.newIntent(android.content.Intent())
        controller.newIntent(shortcutIntent)
        assertEquals(2, dart.received.size)
    }

    @Test
    fun coldStartFromAShortcutReachesDart() {
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("shortcut_id", "cold").putExtra("shortcut_type", "scan").putExtra("shortcut_title", "Scan")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val dart = DartSide(activity.flutterEngine!!.dartExecutor.binaryMessenger)
        // The call sent during onCreate still arrives after listening starts, because the
        // messenger holds calls for a channel until a Dart handler is set.
        dart.listen("com.exchange.app_shortcuts")
        assertEquals(mapOf("id" to "cold", "title" to "Scan", "subtitle" to "", "type" to "scan"), dart.received.single().arguments)
    }
}
