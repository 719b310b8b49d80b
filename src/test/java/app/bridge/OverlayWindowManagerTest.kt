/*
 * Checks OverlayWindowManager under Robolectric. Each test shows the overlay from a config map and
 * reads the single overlay window back from the shadow window manager. The tests cover paging the
 * symbol list, taps reaching the listener, partial config updates, the market card and its chart,
 * refusal of missing or malformed config, and what CandleChartView draws on a canvas.
 */
package app.bridge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import listener.OverlayListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayWindowManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Records taps in order: a symbol's symbol field, or add for the button.
     */
    private val clicks = mutableListOf<Any>()
    private val listener = object : OverlayListener {
        override fun onSymbolClick(symbol: SymbolData) { clicks += symbol.symbol }
        override fun onAddClick() { clicks += "add" }
    }
    private val manager = OverlayWindowManager(context, listener)

    private fun symbol(base: String) = mapOf("symbol" to "${base}USDT", "base" to base, "quote" to "USDT")
    /**
     * High sits 1 above the larger of open and close, and low 1 below the smaller. candle(1.0,
     * 2.0) gives high 3.0 and low 0.0.
     */
    private fun candle(open: Double, close: Double) = mapOf("open" to open, "high" to maxOf(open, close) + 1, "low" to minOf(open, close) - 1, "close" to close)

    /**
     * Shows a full config, then idles the main looper so that posted work has run before any
     * assertion.
     */
    private fun show(marketCard: Boolean, symbols: List<Any> = listOf("BTC", "ETH", "SOL").map(::symbol)) = manager.show(mapOf(
        "opacity" to 0.8, "itemsPerPage" to 2, "mode" to "normal", "marketCard" to marketCard, "timeLabel" to "1h",
        "candles" to listOf(candle(1.0, 2.0), candle(2.0, 1.5)), "symbols" to symbols, "addText" to "Add pair"
    )).also { shadowOf(Looper.getMainLooper()).idle() }

    private fun overlay(): ViewGroup {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // single() fails unless exactly one window is attached.
        return Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.single() as ViewGroup
    }

    private fun children(): List<View> = overlay().let { group -> (0 until group.childCount).map(group::getChildAt) }
    /**
     * Button extends TextView, so the add button's text comes last in this list.
     */
    private fun texts() = children().filterIsInstance<TextView>().map { it.text.toString() }
    private fun chart() = children().filterIsInstance<CandleChartView>().single()

    @Test
    fun symbolListShowsPagesAndReportsTaps() {
        assertTrue(show(marketCard = false))
        assertTrue(manager.isShowing)
        assertEquals(0.8f, overlay().alpha, 0.001f)
        // Three symbols at 2 per page: page 0 holds BTC and ETH, then the button.
        assertEquals(listOf("BTC/USDT", "ETH/USDT", "Add pair"), texts())
        // Page 1 drops the first two symbols, leaving SOL and the button.
        manager.page = 1
        assertEquals(listOf("SOL/USDT", "Add pair"), texts())

        children()[0].performClick()
        // Tapping SOL and then the button records both, in that order.
        children().filterIsInstance<Button>().single().performClick()
        assertEquals(listOf("SOLUSDT", "add"), clicks)

        // A partial map. The later assertions show the new opacity and items per page taking
        // effect and addText becoming More.
        manager.update(mapOf("opacity" to 0.5, "itemsPerPage" to 3, "addText" to "More"))
        assertEquals(0.5f, overlay().alpha, 0.001f)
        // Four symbols at 3 per page: page 1 drops three and leaves BNB.
        manager.updateData(listOf("XRP", "ADA", "DOT", "BNB").map(::symbol), 1, null)
        assertEquals(listOf("BNB/USDT", "More"), texts())

        // hide returns true for a shown overlay, and isShowing is then false.
        assertTrue(manager.hide())
        assertFalse(manager.isShowing)
    }

    @Test
    fun marketCardShowsTheFirstSymbolWithItsChart() {
        assertTrue(show(marketCard = true))
        // The card shows only the page's first symbol and the time label as text. The chart is not
        // a TextView.
        assertEquals(listOf("BTC/USDT", "1h"), texts())
        assertEquals(2, chart().candles.size)
        assertFalse(chart().compact)
        // Mode mini makes the chart compact.
        manager.setMode("mini")
        assertTrue(chart().compact)
        // At 2 per page, page 1 starts with SOL, so the card switches to it.
        manager.page = 1
        assertEquals("SOL/USDT", texts()[0])
        // The new candles reach the chart in place.
        manager.updateCandles(listOf(CandlePoint(1.0, 3.0, 0.5, 2.0)))
        assertEquals(listOf(CandlePoint(1.0, 3.0, 0.5, 2.0)), chart().candles)
        children()[0].performClick()
        assertEquals(listOf("SOLUSDT"), clicks)
    }

    @Test
    fun showRefusesMissingOrMalformedConfig() {
        assertFalse(manager.show(null))
        // One symbol entry is a bare string instead of a map, so the whole show fails and nothing
        // is shown.
        assertFalse(show(marketCard = false, symbols = listOf(symbol("BTC"), "ETH")))
        assertFalse(manager.isShowing)
    }

    @Test
    fun chartDrawsOneBodyPerCandleInItsDirectionColour() {
        val chart = CandleChartView(context)
        // Only the newest 24 are kept: 23 rising ones and a falling one.
        chart.candles = (0 until 30).map { CandlePoint(1.0, 2.0, 0.5, 1.5) } + CandlePoint(2.0, 2.5, 0.8, 1.0)
        // Lays the chart out at 400 by 300 so it has a size before drawing.
        chart.layout(0, 0, 400, 300)
        val canvas = Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888))
        chart.draw(canvas)
        val drawn = shadowOf(canvas)
        // One rect per kept candle.
        assertEquals(24, drawn.rectPaintHistoryCount)
        // The oldest kept candle rises (close 1.5 above open 1.0) and the last one falls (close
        // 1.0 below open 2.0), so the first and last rects use different colours.
        assertEquals(Color.parseColor("#0ECB81"), drawn.getDrawnRect(0).paint.color)
        assertEquals(Color.parseColor("#F6465D"), drawn.getDrawnRect(23).paint.color)

        // A chart narrower than its high label still draws, with the label at the left edge.
        chart.layout(0, 0, 40, 300)
        val narrow = Canvas(Bitmap.createBitmap(40, 300, Bitmap.Config.ARGB_8888))
        chart.draw(narrow)
        // The 4 dp inset in pixels: 4 times the density.
        assertEquals(4f * context.resources.displayMetrics.density, shadowOf(narrow).getDrawnTextEvent(0).x)
    }
}
