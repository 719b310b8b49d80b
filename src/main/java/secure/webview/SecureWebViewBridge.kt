/*
 * Relays messages between Dart code on a Flutter method channel and pages in platform WebViews.
 * Only top-frame pages whose https origin is on a per-view allow list are admitted. attach
 * registers a navigation listener, a document-start script and a message listener on the view, and
 * keeps the per-view state in a Session. Each navigation raises the session's document counter and
 * clears its origin, capability and pending replies. When an allowed navigation completes, a fresh
 * capability is pushed into the page, which must echo capability, document and epoch before its
 * messages reach Dart. Dart's answers go back through complete only while the document is
 * unchanged.
 */
package secure.webview

import android.webkit.WebView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import java.net.URI
import java.util.Locale
import java.util.UUID
import org.json.JSONObject
import qc.ab_2
import r6.b_2
import r6.c_2
import r6.d_2
import r6.e_2
import r6.i_2
import r6.u_2
import r6.v_2

class SecureWebViewBridge(private val engine: FlutterEngine) : MethodCallHandler {
    private val channel = MethodChannel(engine.dartExecutor.binaryMessenger, "com.lorrarel/secure_webview_bridge")
    /**
     * Keyed by the Dart view id; attach replaces any existing session for the same id.
     */
    private val sessions = mutableMapOf<Long, Session>()
    /**
     * Shared by all views, so request ids are unique per bridge rather than per view; it is
     * pre-incremented, so the first id is 1.
     */
    private var nextRequestId = 0L

    init { channel.setMethodCallHandler(this) }

    /**
     * Records the document counter at the moment a message arrived, so complete can drop an answer
     * meant for a page that has since navigated away.
     */
    private class PendingReply(val document: Long, val reply: b_2) {
        override fun equals(other: Any?) = other is PendingReply && document == other.document && reply == other.reply
        override fun hashCode() = 31 * document.hashCode() + reply.hashCode()
        override fun toString() = "Pending(document=$document, reply=$reply)"
    }
    /**
     * document counts navigations and suspends, epoch is the newest revision Dart has sent, and
     * baseEpoch is the epoch when the current navigation started.
     */
    private class Session(val view: WebView, val allowedOrigins: Set<String>, initialEpoch: Long) {
        var document = 0L
        var capability: String? = null
        var origin: String? = null
        var page: e_2? = null
        var previousPage: e_2? = null
        var listener: d_2? = null
        var scriptHandle: i_2? = null
        var epoch = initialEpoch
        var baseEpoch = initialEpoch
        /**
         * Cleared on every navigation start, so only the most recent navigation can ever complete.
         */
        val navigationDocuments = mutableMapOf<c_2, Long>()
        val pendingReplies = mutableMapOf<Long, PendingReply>()
    }

    private inner class NavigationListener(
        private val session: Session,
        private val viewId: Long,
        private val allowed: Set<String>
    ) : d_2 {
        /**
         * Acts only for the page the session currently holds; raising document makes the old
         * capability and every queued reply stop matching.
         */
        override fun c(page: e_2) {
            if (session.page != page) return
            session.document += 1
            session.origin = null
            session.page = null
            session.capability = null
            session.pendingReplies.clear()
            channel.invokeMethod("navigationStarted", mapOf("viewId" to viewId, "document" to session.document))
            channel.invokeMethod("navigationFailed", mapOf("viewId" to viewId, "document" to session.document))
        }
        /**
         * For same-document navigations the current page is parked in previousPage, because e
         * falls back to it when the navigation carries no page.
         */
        override fun g(navigation: c_2) {
            session.document += 1
            // Snapshot so that a later invalidate that raises epoch makes allowBuffered false for
            // this document.
            session.baseEpoch = session.epoch
            session.previousPage = if (navigation.isSameDocument) session.page else null
            session.origin = null
            session.page = null
            session.capability = null
            session.pendingReplies.clear()
            session.navigationDocuments.clear()
            session.navigationDocuments[navigation] = session.document
            channel.invokeMethod("navigationStarted", mapOf("viewId" to viewId, "document" to session.document, "url" to navigation.url))
        }
        override fun e(navigation: c_2) {
            // Drops completions for superseded navigations: start A (document 3), then start B
            // (document 4) clears A from the map, so A's completion returns here.
            val document = session.navigationDocuments.remove(navigation) ?: return
            // c raises document without clearing the map, so a completion arriving after it is
            // ignored.
            if (document != session.document) return
            val origin = normalizeOrigin(navigation.url, false)
            val page = navigation.page ?: session.previousPage
            session.previousPage = null
            session.origin = if (
                navigation.didCommit() &&
                !navigation.didCommitErrorPage() &&
                origin != null &&
                origin in allowed &&
                page != null
            ) origin else null
            // page is kept only when trusted, which is what c compares against.
            session.page = if (session.origin != null) page else null
            channel.invokeMethod("navigationCompleted", mapOf(
                "viewId" to viewId, "document" to document, "url" to navigation.url,
                "allowed" to (session.origin != null)
            ))
            // activateSession returns at once when origin ended up null.
            activateSession(session)
        }
    }

    // Hands a fresh capability token to the page if it is still on the trusted origin.
    private fun activateSession(session: Session) {
        // No capability is issued unless the last completed navigation produced an allowed origin.
        val origin = session.origin ?: return
        // Each activation, including one caused by an epoch raise, replaces the token, so
        // envelopes still carrying the old one are rejected.
        val capability = UUID.randomUUID().toString()
        session.capability = capability
        val payload = JSONObject()
            .put("capability", capability)
            .put("document", session.document)
            .put("epoch", session.epoch).toString()
        // The origin is JSON-quoted into the script and compared again in the page, so the payload
        // is only delivered if the page's own origin still matches when the script runs.
        val script = "if (location.origin === ${JSONObject.quote(origin)} && typeof window.__lorrarelBridgeActivate === 'function') " +
            "window.__lorrarelBridgeActivate($payload);"
        session.view.evaluateJavascript(script, null)
    }

    private fun attachView(viewId: Long, rawOrigins: List<String>, epoch: Long): Boolean {
        // Returns false unless v_2.a accepts all three feature strings.
        if (!v_2.a("WEB_MESSAGE_LISTENER") || !v_2.a("DOCUMENT_START_SCRIPT") || !v_2.a("NAVIGATION_LISTENER_V1")) return false
        val origins = rawOrigins.mapNotNull { normalizeOrigin(it, true) }.toSet()
        if (origins.isEmpty() || origins.size != rawOrigins.size) return false
        val view = ab_2.a(engine, viewId) ?: return false
        // The old session for this id is torn down before the new one is built.
        detachView(viewId)
        val session = Session(view, origins, epoch)
        val listener = NavigationListener(session, viewId, origins)
        try {
            u_2.c(view, listener)
            session.listener = listener
            // Document-start script exposing window.JSBridge on top of the native message transport.
            session.scriptHandle = u_2.a(view, """
          (function() {
            if (window.top !== window || !window.LorrarelSecureNative) return;
            const transport = window.LorrarelSecureNative;
            const queued = [];
            let candidate = null;
            let active = null;
            let initialized = false;
            let observedEpoch = null;
            window.addEventListener('lorrarel:native-auth-changed', function(event) {
              const revision = event && event.detail && event.detail.revision;
              if (!Number.isSafeInteger(revision) || (observedEpoch !== null && revision <= observedEpoch)) return;
              observedEpoch = revision;
              if (active && active.epoch < revision) active = null;
            });
            function send(kind, message, owner) {
              transport.postMessage(JSON.stringify({kind: kind, capability: owner.capability,
                document: owner.document, epoch: owner.epoch, message: message}));
            }
            Object.defineProperty(window, '__lorrarelBridgeActivate', {value: function(next) {
              if (!next || typeof next.capability !== 'string' || !Number.isSafeInteger(next.document) || !Number.isSafeInteger(next.epoch)) return;
              if (candidate && (next.document < candidate.document || next.epoch < candidate.epoch)) return;
              candidate = next;
              send('ready', null, next);
            }, configurable: false, writable: false});
            window.JSBridge = Object.freeze({postMessage: function(message) {
              if (active) send('message', message, active); else queued.push({message: message, epoch: observedEpoch});
            }});
            transport.onmessage = function(event) {
              try {
                const reply = JSON.parse(event.data);
                if (reply && reply.ready === true && candidate && (observedEpoch === null || candidate.epoch >= observedEpoch) && reply.capability === candidate.capability &&
                    reply.document === candidate.document && reply.epoch === candidate.epoch) {
                  active = candidate;
                  while (queued.length) {
                    const item = queued.shift();
                    if (item.epoch === active.epoch || (!initialized && item.epoch === null && reply.allowBuffered === true)) send('message', item.message, active);
                  }
                  initialized = true;
                  return;
                }
                if (reply && typeof reply.callback === 'string' && typeof window[reply.callback] === 'function') {
                  window[reply.callback](reply.value);
                }
              } catch (_) {}
            };
          })();
        """, origins)
            // Ignores anything not from the main frame, without string data, or from an origin
            // other than the session's current trusted one.
            u_2.d(view, "LorrarelSecureNative", origins) { _, message, uri, isMainApiFrame, reply ->
                val origin = normalizeOrigin(uri.toString(), true)
                val data = message.c()
                if (!isMainApiFrame || data == null || origin == null || origin !in origins || origin != session.origin) return@d
                val envelope = try {
                    JSONObject(data)
                } catch (_: Exception) {
                    return@d
                }
            // Type checks come first because optLong alone turns a missing field into 0 and the
            // string "5" into 5.
            if (envelope.opt("capability") !is String || envelope.optString("capability") != session.capability ||
                envelope.opt("document") !is Number || envelope.optLong("document") != session.document ||
                envelope.opt("epoch") !is Number || envelope.optLong("epoch") != session.epoch) return@d
            // Echoes the handshake triple; allowBuffered is true only while no epoch raise has
            // happened since the navigation started, letting the page flush messages it queued
            // before learning any epoch.
            if (envelope.optString("kind") == "ready") {
                reply.a(
                    JSONObject()
                        .put("ready", true)
                        .put("capability", session.capability)
                        .put("document", session.document)
                        .put("epoch", session.epoch)
                        .put("allowBuffered", session.baseEpoch == session.epoch).toString()
                )
                return@d
            }
            if (envelope.optString("kind") != "message") return@d
                val bridgeMessage = envelope.opt("message") as? String ?: return@d
                // The pending entry is stored before Dart is told, so a complete for this id can
                // find it.
                val requestId = ++nextRequestId
                session.pendingReplies[requestId] = PendingReply(session.document, reply)
                channel.invokeMethod("message", mapOf(
                    "viewId" to viewId,
                    "requestId" to requestId,
                    "document" to session.document,
                    "epoch" to session.epoch,
                    "origin" to origin,
                    "message" to bridgeMessage
                ))
            }
            // The session is registered only after every registration above succeeded.
            sessions[viewId] = session
            return true
        } catch (_: Exception) {
            // Rolls back whatever was registered before the failure; the view keeps no session.
            session.listener?.let { u_2.r(view, it) }
            session.scriptHandle?.remove()
            return false
        }
    }

    private fun detachView(viewId: Long) {
        val session = sessions.remove(viewId) ?: return
        session.pendingReplies.clear()
        session.listener?.let { u_2.r(session.view, it) }
        session.scriptHandle?.remove()
        // Also removes the message listener registered under the transport name in attachView.
        u_2.s(session.view, "LorrarelSecureNative")
    }

    // Reduces an https URL to scheme://host[:port]; with requireRoot, anything past the root path is rejected.
    private fun normalizeOrigin(url: String?, requireRoot: Boolean): String? {
        return try {
            val uri = URI(url ?: return null)
            val host = uri.host?.lowercase(Locale.ROOT) ?: return null
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            if (scheme != "https" || uri.userInfo != null || host.isEmpty()) return null
            if (requireRoot && (!uri.rawPath.isNullOrEmpty() && uri.rawPath != "/" || uri.rawQuery != null || uri.rawFragment != null)) return null
            val port = uri.port
            if (port < -1 || port > 65535 || port == 0) return null
            "$scheme://$host${if (port == -1 || port == if (scheme == "https") 443 else 80) "" else ":$port"}"
        } catch (_: Exception) { null }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Every method, unknown ones included, answers false when viewId is missing.
        val viewId = (call.argument<Number>("viewId"))?.toLong() ?: run { result.success(false); return }
        // For attach, a missing epoch answers false and returns before attachView runs.
        when (call.method) {
            "attach" -> result.success(attachView(
                viewId,
                call.argument<List<String>>("origins") ?: emptyList(),
                (call.argument<Number>("epoch"))?.toLong() ?: run { result.success(false); return }
            ))
            "suspend" -> {
                // Invalidates the document like a navigation does but keeps the listeners and
                // script, so the page stays inactive until the next navigation completes.
                sessions[viewId]?.let {
                    it.document += 1
                    it.origin = null
                    it.page = null
                    it.previousPage = null
                    it.capability = null
                    it.pendingReplies.clear()
                    it.navigationDocuments.clear()
                }
                result.success(true)
            }
            "invalidate" -> {
                val exceptId = call.argument<Number>("exceptRequestId")?.toLong()
                val epoch = (call.argument<Number>("epoch"))?.toLong() ?: run { result.success(false); return }
                sessions[viewId]?.let {
                    // Older epochs are ignored; an equal or newer one drops every pending reply
                    // except exceptRequestId.
                    if (epoch >= it.epoch) {
                        it.pendingReplies.keys.removeAll { id -> exceptId == null || id != exceptId }
                        // Only a strictly newer epoch is stored and re-activates the session:
                        // going from 5 to 7 rotates the capability, while a repeated 5 only prunes
                        // replies.
                        if (epoch > it.epoch) {
                            it.epoch = epoch
                            activateSession(it)
                        }
                    }
                }
                result.success(true)
            }
            "detach" -> { detachView(viewId); result.success(true) }
            "complete" -> {
                val session = sessions[viewId]
                val requestId = call.argument<Number>("requestId")?.toLong()
                // The entry is removed before any check, so each request id can be answered at
                // most once.
                val pending = if (requestId != null && session != null) session.pendingReplies.remove(requestId) else null
                val payload = call.argument<String>("payload")
                // A changed document, a lost origin or a missing payload discards the answer
                // silently, and Dart is still told success.
                if (session != null && pending != null && pending.document == session.document &&
                    session.origin != null && payload != null
                ) {
                    pending.reply.a(payload)
                }
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }
}
