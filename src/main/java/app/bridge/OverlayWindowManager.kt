/*
 * Shows one floating overlay view through the system WindowManager and forwards later changes to
 * it. show parses a loosely typed map into an OverlayWindowConfig, symbols and candles, then adds
 * an OverlayView sized from that config; once that view is attached, show just calls update. The
 * other calls change the stored config, page or data and pass them on to the view if one exists.
 */
package app.bridge

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.WindowManager
import listener.OverlayListener

class OverlayWindowManager(
    private val context: Context,
    private val listener: OverlayListener
) {
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var overlayView: OverlayView? = null
    private var config: OverlayWindowConfig? = null

    private var symbols: List<SymbolData> = emptyList()

    private var currentPage: Int = 0

    var page: Int
        get() = currentPage
        @Synchronized
        set(value) {
            currentPage = value
            overlayView?.setPage(value)
        }

    val isShowing: Boolean
        get() = overlayView?.isAttachedToWindow == true

    @Synchronized
    fun show(configMap: Map<String, Any?>?): Boolean {
        // An attached view makes show act as update and report success, even for a null map.
        if (overlayView?.isAttachedToWindow == true) {
            update(configMap)
            return true
        }
        if (configMap == null) return false

        return try {
            // Each setting falls back to a default when missing or of another type; opacity must
            // arrive as a Double, so a Float or Int gives 0.9.
            val opacity = (configMap["opacity"] as? Double)?.toFloat() ?: 0.9f
            val itemsPerPage = configMap["itemsPerPage"] as? Int ?: 3
            val mode = configMap["mode"] as? String ?: "normal"
            val marketCard = configMap["marketCard"] as? Boolean ?: false
            val timeLabel = configMap["timeLabel"] as? String ?: "15m"
            val candles = parseCandles(configMap["candles"])
            // config is stored before the view is added, so it stays replaced if a later step
            // throws.
            config = OverlayWindowConfig(opacity, itemsPerPage, mode, marketCard, timeLabel, candles)

            val rawSymbols = configMap["symbols"] as? List<*> ?: emptyList<Any>()
            // A symbol entry that is not a map throws here, and show returns false.
            symbols = rawSymbols.map { SymbolData.fromMap(it as Map<*, *>) }

            val addText = configMap["addText"] as? String ?: "Add"

            overlayView?.let {
                // A held but detached view is removed first; a failure to remove it is ignored.
                runCatching { windowManager.removeViewImmediate(it) }
            }

            overlayView = OverlayView(context, config!!, symbols, listener).apply {
                this.addText = addText
            }

            // Must follow the config assignment, since createLayoutParams sizes the window from
            // config.
            windowManager.addView(overlayView, createLayoutParams())
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun parseCandles(value: Any?): List<CandlePoint> {
        val rawCandles = value as? List<*> ?: return emptyList()
        return rawCandles.mapNotNull { item ->
            val map = item as Map<*, *>
            val open = (map["open"] as? Number)?.toDouble()
            val high = (map["high"] as? Number)?.toDouble()
            val low = (map["low"] as? Number)?.toDouble()
            val close = (map["close"] as? Number)?.toDouble()
            val timestamp = (map["timestamp"] as? Number)?.toLong()
            if (open == null || high == null || low == null || close == null) null
            else CandlePoint(open, high, low, close, timestamp)
        }
    }

    @Synchronized
    fun hide(): Boolean {
        return try {
            // overlayView is cleared only after removal succeeds; with no view, hide still returns
            // true.
            overlayView?.let {
                windowManager.removeViewImmediate(it)
                overlayView = null
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    @Synchronized
    fun setMode(mode: String?) {
        if (mode == null) return
        // With no config yet, config stays null but the view still gets the mode.
        config = config?.copy(mode = mode)
        overlayView?.setMode(mode)
    }

    @Synchronized
    fun update(configMap: Map<String, Any?>?) {
        if (configMap == null) return
        val newOpacity = (configMap["opacity"] as? Double)?.toFloat()
        val newItemsPerPage = configMap["itemsPerPage"] as? Int
        val newMode = configMap["mode"] as? String

        // Only opacity, itemsPerPage and mode change, each keeping its old value when missing; the
        // window's layout parameters are not rebuilt.
        config = config?.copy(
            opacity = newOpacity ?: config!!.opacity,
            itemsPerPage = newItemsPerPage ?: config!!.itemsPerPage,
            mode = newMode ?: config!!.mode
        )
        overlayView?.update(config)

        val newAddText = configMap["addText"] as? String
        newAddText?.let { overlayView?.addText = it }
    }

    fun updateData(newSymbols: List<Map<*, *>>?, page: Int, candles: List<CandlePoint>?) {
        // A null symbol list skips the whole call, candles included; null candles reach the view
        // as an empty list.
        if (newSymbols == null) return
        symbols = newSymbols.map { SymbolData.fromMap(it) }
        currentPage = page
        overlayView?.updateData(symbols, page, candles ?: emptyList())
    }

    fun updateCandles(candles: List<CandlePoint>?) {
        if (candles != null) {
            overlayView?.updateCandles(candles)
        }
    }

    private fun createLayoutParams(): WindowManager.LayoutParams {
        val windowType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_PHONE
        }

        return WindowManager.LayoutParams().apply {
            type = windowType
            format = PixelFormat.TRANSLUCENT
            // The overlay never takes key focus, touches outside it pass to windows behind, and it
            // may be placed partly off screen.
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            gravity = Gravity.TOP or Gravity.START
            width = WindowManager.LayoutParams.WRAP_CONTENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            val metrics = context.resources.displayMetrics
            // These dp sizes only position the window; its width and height stay WRAP_CONTENT.
            val widthDp = when {
                config?.marketCard == true && config?.mode == "mini" -> 157f
                config?.marketCard == true -> 261f
                else -> 120f
            }
            val heightDp = when {
                config?.marketCard == true && config?.mode == "mini" -> 214f
                config?.marketCard == true -> 356f
                else -> 700f
            }
            val overlayWidth = (widthDp * metrics.density).toInt()
            val overlayHeight = (heightDp * metrics.density).toInt()
            // Center the overlay on the screen
            x = (metrics.widthPixels - overlayWidth) / 2
            y = (metrics.heightPixels - overlayHeight) / 2
        }
    }

    fun dismiss() {
        hide()
    }
}
