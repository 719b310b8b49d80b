// Stand-in for the WebView support layer and the page that the WebView's renderer would load: no
// renderer runs here, so the example and tests play the page through u_2's page calls.
package r6

import android.net.Uri
import android.webkit.WebView

/** Feature checks: the stand-in supports these features. */
object v_2 {
    private val supported = setOf("WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT", "NAVIGATION_LISTENER_V1")

    fun a(feature: String): Boolean = feature in supported
}

/** A page (document) loaded in a WebView. */
class e_2

/** A navigation of a WebView, as its renderer reports it. */
class c_2(
    val url: String,
    val isSameDocument: Boolean,
    val page: e_2?,
    private val committed: Boolean = true,
    private val errorPage: Boolean = false
) {
    fun didCommit() = committed
    fun didCommitErrorPage() = errorPage
}

/** Listens to a WebView's navigations: c on a page failure, g on a start, e on a completion. */
interface d_2 {
    fun c(page: e_2)
    fun g(navigation: c_2)
    fun e(navigation: c_2)
}

/** A message posted by the page; c() gives its data. */
class f_2(private val data: String?) {
    fun c(): String? = data
}

/** Posts replies back to the page that sent a message; the page reads them from [posted]. */
class b_2 {
    val posted = mutableListOf<String>()

    fun a(message: String) {
        posted += message
    }
}

/** A document-start script registered on a WebView; remove() takes it away. */
class i_2(private val view: WebView, val script: String) {
    fun remove() {
        u_2.state(view).scripts.remove(this)
    }
}

typealias WebMessageListener = (WebView, f_2, Uri, Boolean, b_2) -> Unit

/** Per WebView: its navigation listeners, document-start scripts and web message listeners. */
object u_2 {
    class State {
        val listeners = mutableListOf<d_2>()
        val scripts = mutableListOf<i_2>()
        val messageListeners = mutableMapOf<String, Pair<Set<String>, WebMessageListener>>()
    }

    private val states = java.util.WeakHashMap<WebView, State>()

    fun state(view: WebView): State = states.getOrPut(view) { State() }

    fun c(view: WebView, listener: d_2) {
        state(view).listeners += listener
    }

    fun r(view: WebView, listener: d_2) {
        state(view).listeners -= listener
    }

    fun a(view: WebView, script: String, origins: Set<String>): i_2 = i_2(view, script).also { state(view).scripts += it }

    fun d(view: WebView, name: String, origins: Set<String>, listener: WebMessageListener) {
        state(view).messageListeners[name] = origins to listener
    }

    fun s(view: WebView, name: String) {
        state(view).messageListeners.remove(name)
    }

    // The page's side, played by the example and tests.
    fun startNavigation(view: WebView, navigation: c_2) = state(view).listeners.toList().forEach { it.g(navigation) }

    fun finishNavigation(view: WebView, navigation: c_2) = state(view).listeners.toList().forEach { it.e(navigation) }

    fun failPage(view: WebView, page: e_2) = state(view).listeners.toList().forEach { it.c(page) }

    /**
     * Posts data from a frame at origin to the object registered under name; as in a WebView, the
     * object exists only in frames whose origin its rules allow. Returns the proxy that replies go to.
     */
    fun postMessage(view: WebView, name: String, origin: String, isMainFrame: Boolean, data: String?): b_2 {
        val reply = b_2()
        val (origins, listener) = state(view).messageListeners[name] ?: return reply
        if (origin in origins) listener(view, f_2(data), Uri.parse(origin), isMainFrame, reply)
        return reply
    }
}
