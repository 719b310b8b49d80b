// Stand-in for the lookup of the WebViews that the Flutter side created as platform views.
package qc

import android.webkit.WebView
import io.flutter.embedding.engine.FlutterEngine

object ab_2 {
    private val views = java.util.WeakHashMap<FlutterEngine, MutableMap<Long, WebView>>()

    /** The WebView created under viewId, or null. */
    fun a(engine: FlutterEngine, viewId: Long): WebView? = views[engine]?.get(viewId)

    /** Registers a WebView as the Flutter side does when it creates the platform view. */
    fun register(engine: FlutterEngine, viewId: Long, view: WebView) {
        views.getOrPut(engine) { mutableMapOf() }[viewId] = view
    }
}
