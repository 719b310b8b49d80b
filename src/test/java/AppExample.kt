/*
 * Runs the app end to end under Robolectric and prints what each step returns instead of
 * asserting. MainActivity is built and resumed, and DartSide plays the Dart end of the engine's
 * channels. DartSide calls the badge, CPU monitor and push TTS plugins, drives the started TTS
 * service, sets shortcuts, relaunches through one of them, and exchanges messages with the web
 * view bridge. The overlay manager is then shown, tapped and hidden. Last, sdkAndStream runs the
 * file pipe and the SDK domain classes against in-memory repositories.
 */
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ShortcutManager
import android.speech.tts.TextToSpeech
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.TextView
import app.bridge.OverlayWindowManager
import app.bridge.SymbolData
import app.stream.StreamPipe
import app.stream.ValueSerializer
import com.ixrevan.sns.internal.features.data.model.applicant.ApplicantData
import com.ixrevan.sns.internal.features.data.model.common.Document
import com.ixrevan.sns.internal.features.data.model.common.IdDocType
import com.ixrevan.sns.internal.features.data.model.common.remote.RemotePhoneMask
import com.ixrevan.sns.internal.features.data.model.dynamic.DocumentTypeSet
import com.ixrevan.sns.internal.features.data.model.dynamic.DynamicData
import com.ixrevan.sns.internal.features.data.repository.applicant.ApplicantRepository
import com.ixrevan.sns.internal.features.data.repository.common.CommonRepository
import com.ixrevan.sns.internal.features.data.repository.dynamic.DynamicRepository
import com.ixrevan.sns.internal.features.domain.ApplicantIdsConverter
import com.ixrevan.sns.internal.features.domain.CountryDocTypeGuesser
import com.ixrevan.sns.internal.features.domain.CountryResultData
import com.ixrevan.sns.internal.features.domain.IdDocTypesUseCase
import com.ixrevan.sns.internal.features.domain.SidenessResolver
import com.ixrevan.sns.internal.features.presentation.preview.photo.SNSPreviewPhotoDocumentViewModel.DocumentSideness
import com.lorrarel.exchange.MainActivity
import com.lorrarel.exchange.TtsForegroundService
import kotlinx.coroutines.runBlocking
import listener.OverlayListener
import okio.BufferedSink
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl
import qc.ab_2
import r6.c_2
import r6.e_2
import r6.u_2

/** Starts MainActivity as the app starts, plays the Dart side and the page, and prints what comes back. */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    @Test
    fun run() {
        // setup() takes the activity to resumed, so the engine exists and its plugins are
        // registered before the first call is sent.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val engine = activity.flutterEngine!!
        val dart = DartSide(engine.dartExecutor.binaryMessenger)
        // Listening records, in dart.received, every call the native side sends to Dart on these
        // two channels. Later steps read that list.
        dart.listen("com.exchange.app_shortcuts")
        dart.listen("com.lorrarel/secure_webview_bridge")

        // Each print shows what call returned: the value, a DartSide.Error or
        // DartSide.NotImplemented.
        println("clearBadge -> ${dart.call("com.exchange.badge", "clearBadge")}")
        println("getPlatformVersion -> ${dart.call("cpu_monitor", "getPlatformVersion")}")
        println("getCpuInfo -> ${dart.call("cpu_monitor", "getCpuInfo")}")
        println("setPushTtsEnable(true) -> ${dart.call("com.exchange.push_tts_enable", "setPushTtsEnable", true)}")

        val speech = hashMapOf<String, Any?>("speech_text" to "BTC is up five percent", "title" to "BTC alert", "body" to "BTC +5%", "needShowNotification" to true)
        println("speakText -> ${dart.call("com.exchange.push_tts_enable", "speakText", speech)}")
        // nextStartedService returns the intent that the speakText call started. Building the
        // service from that intent and running startCommand makes the service handle exactly what
        // the plugin sent.
        val started = shadowOf(activity.application).nextStartedService
        val service = Robolectric.buildService(TtsForegroundService::class.java, started).create().startCommand(0, 1).get()
        // The notification is looked up by id 1001, and its title and text extras are printed.
        val notification = shadowOf(service.getSystemService(NotificationManager::class.java)).getNotification(1001)
        println("notification -> ${notification.extras.getString("android.title")}: ${notification.extras.getString("android.text")}")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The test fires onInit with SUCCESS itself on the last TextToSpeech created, before it
        // reads lastSpokenText.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        println("spoken -> ${tts.lastSpokenText}")

        // Six items, s1 to s6, all with the same type and icon.
        val items = (1..6).map { mapOf("id" to "s$it", "title" to "Shortcut $it", "type" to "scan", "iconName" to "ic_qrcode") }
        println("setShortcutItems -> ${dart.call("com.exchange.app_shortcuts", "setShortcutItems", mapOf("items" to items))}")
        val shortcuts = activity.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts
        // The ids are sorted so that the printed order does not depend on the order the manager
        // returns.
        println("dynamic shortcuts -> ${shortcuts.map { it.id }.sorted()}")
        // newIntent delivers the first shortcut's intent to onNewIntent, which hands it to the
        // shortcuts plugin. The call Dart received last is printed next.
        controller.newIntent(shortcuts.first().intent)
        println("Dart got -> ${dart.received.last().method} ${dart.received.last().arguments}")

        // The secure WebView bridge, with the page played through the WebView stand-in.
        val view = WebView(activity).also { ab_2.register(engine, 1L, it) }
        val channel = "com.lorrarel/secure_webview_bridge"
        // viewId 1 matches the id the view was registered under just above. The call also passes
        // the allowed origins and epoch 1.
        println("attach -> ${dart.call(channel, "attach", mapOf("viewId" to 1L, "origins" to listOf("https://app.example.com"), "epoch" to 1L))}")
        val navigation = c_2("https://app.example.com/", false, e_2())
        u_2.startNavigation(view, navigation)
        u_2.finishNavigation(view, navigation)
        println("Dart got -> ${dart.received.takeLast(2).map { "${it.method} ${it.arguments}" }}")
        // Parses the JSON between "Activate(" and the final ");" of the last script the view
        // evaluated. A script ending in Activate({...}); gives that object.
        val activation = JSONObject(shadowOf(view).lastEvaluatedJavascript.substringAfter("Activate(").substringBeforeLast(");"))
        fun post(kind: String, message: String? = null) = u_2.postMessage(view, "LorrarelSecureNative", "https://app.example.com", true,
            JSONObject(activation.toString()).put("kind", kind).put("message", message).toString()).posted
        // Each post sets kind and message on a copy of the activation object, so one message's
        // fields never carry into the next. ready is posted before the request.
        println("ready -> ${post("ready")}")
        val replies = post("message", "getBalance")
        // The requestId is read from the call that the message produced on the Dart side. complete
        // sends it back with a balance payload.
        val requestId = dart.received.last().argument<Long>("requestId")
        println("Dart got -> ${dart.received.last().arguments}")
        dart.call(channel, "complete", mapOf("viewId" to 1L, "requestId" to requestId, "payload" to "{\"balance\":12}"))
        println("page got -> $replies")

        // The floating market overlay.
        val overlay = OverlayWindowManager(activity.application, object : OverlayListener {
            override fun onSymbolClick(symbol: SymbolData) = println("tapped -> ${symbol.symbol}")
            override fun onAddClick() = println("tapped -> add")
        })
        val symbols = listOf("BTC", "ETH", "SOL").map { mapOf("symbol" to "${it}USDT", "base" to it, "quote" to "USDT") }
        // With itemsPerPage 2, the first page holds BTC and ETH, followed by the button labelled
        // Add.
        println("overlay show -> ${overlay.show(mapOf("itemsPerPage" to 2, "symbols" to symbols, "addText" to "Add"))}")
        // Runs the work posted to the main looper before the window manager's views are read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val shown = Shadow.extract<ShadowWindowManagerImpl>(activity.application.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views.last() as ViewGroup
        // Every child is cast to TextView, which the add button also is, so this prints BTC/USDT,
        // ETH/USDT and Add.
        println("overlay shows -> ${(0 until shown.childCount).map { (shown.getChildAt(it) as TextView).text }}")
        // Tapping the first label prints tapped -> BTCUSDT through the listener.
        shown.getChildAt(0).performClick()
        println("overlay hide -> ${overlay.hide()}, showing ${overlay.isShowing}")

        // sdkAndStream suspends, so it runs inside runBlocking on the test thread.
        runBlocking { sdkAndStream() }
    }

    private suspend fun sdkAndStream() {
        val path = kotlin.io.path.createTempDirectory().toFile().toOkioPath() / "value.txt"
        StreamPipe(FileSystem.SYSTEM, path, object : ValueSerializer<String> {
            override fun writeTo(value: String, sink: BufferedSink) { sink.writeUtf8(value) }
        }).process("BTCUSDT 64000")
        println("StreamPipe wrote -> ${FileSystem.SYSTEM.read(path) { readUtf8() }}")

        val applicants = object : ApplicantRepository {
            override suspend fun fetchApplicant(applicantId: Int) = ApplicantData(null).also { println("fetched applicant $applicantId") }
        }
        // "0034" is fetched as applicant 34, but the result keeps the strings as they were given.
        println("parseIds -> ${ApplicantIdsConverter(object : CommonRepository {}, applicants).parseIds(listOf("12", "0034"))}")
        val dynamic = object : DynamicRepository {
            // DEU is the only country and allows ID_CARD. The ID type maps to ID_CARD and DRIVERS.
            override val applicantData = ApplicantData(mapOf("DEU" to mapOf("ID_CARD" to null)))
            override suspend fun load() = DynamicData(DocumentTypeSet(mapOf("ID" to listOf(IdDocType("ID_CARD"), IdDocType("DRIVERS")))))
        }
        val useCase = IdDocTypesUseCase(dynamic)
        // The ID types are narrowed to those that DEU allows, which leaves ID_CARD.
        println("doc types for DEU -> ${useCase.getIdDocTypesForCountry(Document("ID"), "DEU")}")
        val resolver = object : SidenessResolver {
            override fun resolve(document: Document, country: String) = DocumentSideness.TWO_SIDED
            override fun resolve(document: Document, country: String, idDocType: String) = DocumentSideness.ONE_SIDED
        }
        // With no key given, the single allowed country DEU is used.
        println("guess -> ${CountryDocTypeGuesser(dynamic, useCase, resolver).guessCountryAndDocType(null, Document("ID"))}")
        val data = CountryResultData(mapOf("DEU" to "Germany"), mapOf("DEU" to RemotePhoneMask("+49 ###")), null, emptyMap(), "DEU")
        // After writing, the parcel is rewound to position 0, because createFromParcel reads from
        // the current position.
        val parcel = android.os.Parcel.obtain().apply { data.writeToParcel(this, 0); setDataPosition(0) }
        println("parcel round trip -> ${CountryResultData.CREATOR.createFromParcel(parcel)}")
    }
}
