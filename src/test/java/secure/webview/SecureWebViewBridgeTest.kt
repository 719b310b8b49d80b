/*
 * Checks the secure WebView bridge that MainActivity's engine serves on its channel: attaching a
 * registered WebView to allowed origins, the activation script evaluated on each trusted
 * navigation, which posted envelopes reach Dart, and how failure, suspend, invalidate and detach
 * end a session. Tests play the page through u_2's navigation and postMessage calls and read the
 * injected script from the WebView shadow. launch registers the view under id 7 with ab_2 before
 * any attach, and listens first so navigation events land in received.
 */
package secure.webview

import DartSide
import android.webkit.WebView
import com.lorrarel.exchange.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import qc.ab_2
import r6.c_2
import r6.e_2
import r6.u_2

@RunWith(RobolectricTestRunner::class)
class SecureWebViewBridgeTest {
    private val channel = "com.lorrarel/secure_webview_bridge"
    /**
     * Scheme and host only; attach refuses the http form and a form with a path.
     */
    private val origin = "https://app.example.com"
    private lateinit var dart: DartSide
    private lateinit var view: WebView

    @Before
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val engine = activity.flutterEngine!!
        dart = DartSide(engine.dartExecutor.binaryMessenger)
        dart.listen(channel)
        view = WebView(activity)
        ab_2.register(engine, 7L, view)
    }

    /**
     * By default one allowed origin and epoch 1.
     */
    private fun attach(origins: List<String> = listOf(origin), epoch: Long = 1) =
        dart.call(channel, "attach", mapOf("viewId" to 7L, "origins" to origins, "epoch" to epoch))

    /**
     * Plays a committed, new-document navigation on a fresh page: start listeners first, then
     * completion listeners.
     */
    private fun navigate(url: String): c_2 = c_2(url, false, e_2()).also {
        u_2.startNavigation(view, it)
        u_2.finishNavigation(view, it)
    }

    /** The capability and epoch that the last activation script handed to the page. */
    private fun activation(): JSONObject {
        val script = shadowOf(view).lastEvaluatedJavascript
        // Takes the JSON between the activation call's opening parenthesis and the last ");", so
        // it throws if no activation script has been evaluated yet.
        return JSONObject(script.substringAfter("__lorrarelBridgeActivate(").substringBeforeLast(");"))
    }

    private fun post(envelope: JSONObject, from: String = origin, mainFrame: Boolean = true) =
        u_2.postMessage(view, "LorrarelSecureNative", from, mainFrame, envelope.toString()).posted

    /**
     * Copies capability, document and epoch from an activation, so a valid envelope can be spoiled
     * one field at a time.
     */
    private fun envelope(kind: String, activation: JSONObject = activation()) = JSONObject()
        .put("kind", kind).put("capability", activation.getString("capability"))
        .put("document", activation.getLong("document")).put("epoch", activation.getLong("epoch"))

    /** Posts a message envelope; returns its requestId and the replies that reach the page. */
    private fun message(text: String): Pair<Long, List<String>> {
        val replies = post(envelope("message").put("message", text))
        val call = dart.received.last()
        assertEquals("message", call.method)
        assertEquals(text, call.argument<String>("message"))
        // The replies list is live: complete later adds to it.
        return call.argument<Long>("requestId")!! to replies
    }

    private fun complete(requestId: Long, payload: String) =
        dart.call(channel, "complete", mapOf("viewId" to 7L, "requestId" to requestId, "payload" to payload))

    @Test
    fun pageOnAnAllowedOriginTalksToDart() {
        assertEquals(true, attach())
        navigate("$origin/trade")
        // attach itself sends nothing to Dart; only the two navigation events arrive.
        assertEquals(listOf("navigationStarted", "navigationCompleted"), dart.received.map { it.method })
        assertEquals(true, dart.received[1].argument<Boolean>("allowed"))
        // The script is guarded by a check on location.origin against the JSON-quoted origin.
        assertTrue(shadowOf(view).lastEvaluatedJavascript.startsWith("if (location.origin === ${JSONObject.quote(origin)}"))

        // ready gets exactly one reply, echoing the capability handed out by the activation.
        val ready = JSONObject(post(envelope("ready")).single())
        assertEquals(true, ready.getBoolean("ready"))
        assertEquals(activation().getString("capability"), ready.getString("capability"))

        val (requestId, replies) = message("getBalance")
        complete(requestId, "{\"balance\":1}")
        complete(requestId, "{\"balance\":2}")
        // Only the first completion for a requestId reaches the page; the second is ignored.
        assertEquals(listOf("{\"balance\":1}"), replies)
    }

    @Test
    fun messagesOutsideTheTrustedPageAreDropped() {
        attach()
        navigate("$origin/")
        val old = activation()
        post(envelope("message", old).put("capability", "forged").put("message", "a"))
        post(envelope("message", old).put("message", "b"), mainFrame = false)
        post(envelope("message", old).put("document", "1").put("message", "c"))
        // A forged capability, a non-main frame and a document that does not match the activation
        // are each dropped, so only the two navigation events were received.
        assertEquals(2, dart.received.size)

        navigate("https://evil.example.com/")
        assertEquals(false, dart.received.last().argument<Boolean>("allowed"))
        post(envelope("message", old).put("message", "d"))
        post(envelope("message", old).put("message", "e"), from = "https://evil.example.com")
        // After leaving the allowed origin the old envelope is dropped, and the foreign origin has
        // no listener, so only navigationStarted and navigationCompleted were added (4 in all).
        assertEquals(4, dart.received.size)
    }

    @Test
    fun attachRejectsBadOriginsAndCallsNeedAViewId() {
        assertEquals(false, attach(listOf("http://app.example.com")))
        assertEquals(false, attach(listOf("https://app.example.com/path")))
        assertEquals(false, attach(listOf(origin, "nonsense")))
        // Calls without a viewId, or with id 99 that was never registered, answer false.
        assertEquals(false, dart.call(channel, "attach", mapOf("origins" to listOf(origin), "epoch" to 1L)))
        assertEquals(false, dart.call(channel, "detach", emptyMap<String, Any>()))
        assertEquals(false, dart.call(channel, "attach", mapOf("viewId" to 99L, "origins" to listOf(origin), "epoch" to 1L)))
    }

    @Test
    fun failedPageAndSuspendCloseTheSession() {
        attach()
        val page = e_2()
        val navigation = c_2("$origin/", false, page)
        u_2.startNavigation(view, navigation)
        u_2.finishNavigation(view, navigation)
        val (requestId, replies) = message("a")
        // Failing the same page object that the navigation carried reports navigationFailed and
        // closes the session: ready gets no reply and a late completion is not delivered.
        u_2.failPage(view, page)
        assertEquals(listOf("navigationStarted", "navigationFailed"), dart.received.takeLast(2).map { it.method })
        assertTrue(post(envelope("ready")).isEmpty())
        complete(requestId, "late")
        assertTrue(replies.isEmpty())

        navigate("$origin/")
        val (pending, pendingReplies) = message("b")
        // suspend closes the session in the same way.
        assertEquals(true, dart.call(channel, "suspend", mapOf("viewId" to 7L)))
        assertTrue(post(envelope("ready")).isEmpty())
        complete(pending, "late")
        assertTrue(pendingReplies.isEmpty())
    }

    @Test
    fun invalidateFollowsTheEpoch() {
        attach(epoch = 5)
        navigate("$origin/")
        val (first, replies) = message("a")
        val script = shadowOf(view).lastEvaluatedJavascript
        fun invalidate(epoch: Long) = dart.call(channel, "invalidate", mapOf("viewId" to 7L, "epoch" to epoch))

        // An older epoch changes nothing.
        assertEquals(true, invalidate(4))
        complete(first, "one")
        assertEquals(listOf("one"), replies)

        // An equal epoch drops the pending replies but keeps the capability.
        val (second, replies2) = message("b")
        assertEquals(true, invalidate(5))
        complete(second, "two")
        assertTrue(replies2.isEmpty())
        // No new activation script was evaluated, so the capability is unchanged.
        assertEquals(script, shadowOf(view).lastEvaluatedJavascript)

        // A newer one re-issues the capability under it.
        assertEquals(true, invalidate(6))
        assertEquals(6L, activation().getLong("epoch"))
        assertNotEquals(JSONObject(script.substringAfter("Activate(").substringBeforeLast(");")).getString("capability"), activation().getString("capability"))
        // The page was reactivated with epoch 6 and a new capability, and ready reports
        // allowBuffered as false.
        assertEquals(false, JSONObject(post(envelope("ready")).single()).getBoolean("allowBuffered"))
    }

    @Test
    fun detachRemovesEverythingFromTheView() {
        attach()
        navigate("$origin/")
        assertEquals(1, u_2.state(view).scripts.size)
        assertEquals(true, dart.call(channel, "detach", mapOf("viewId" to 7L)))
        val state = u_2.state(view)
        // detach clears the listeners, scripts and message listeners, so postMessage finds no
        // listener and returns no reply.
        assertTrue(state.listeners.isEmpty() && state.scripts.isEmpty() && state.messageListeners.isEmpty())
        assertTrue(post(envelope("ready")).isEmpty())
    }
}
