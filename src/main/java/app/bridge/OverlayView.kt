/*
 * Builds the floating overlay's views in code and rebuilds them from scratch on each change. The
 * config, symbols, page, candles and addText fields hold the state. Each setter stores its value
 * and calls render. render clears the layout and adds one of two layouts: a label per symbol of
 * the current page plus an add button, or a market card with the page's first symbol, the time
 * label and a chart. Labels and the button pass taps to the listener. updateCandles alone skips
 * render.
 */
package app.bridge

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import listener.OverlayListener

/**
 * The floating overlay, built in code: the symbols of the current page with an add button, or, in
 * market card mode, a card with the page's first symbol and its candle chart.
 */
class OverlayView(
    context: Context,
    private var config: OverlayWindowConfig,
    private var symbols: List<SymbolData>,
    private val listener: OverlayListener
) : LinearLayout(context) {
    /**
     * Display density, which turns the dp sizes of the corner radius, padding and chart into
     * pixels.
     */
    private val density = resources.displayMetrics.density
    private var page = 0
    private var candles = config.candles
    private var chart: CandleChartView? = null

    /**
     * The initializer writes the backing field without calling the setter, so no render runs
     * before init. Later assignments re-render.
     */
    var addText: String = "Add"
        set(value) {
            field = value
            render()
        }

    init {
        orientation = VERTICAL
        background = GradientDrawable().apply {
            setColor(Color.parseColor("#1E2329"))
            cornerRadius = 12f * density
        }
        val padding = (8 * density).toInt()
        setPadding(padding, padding, padding, padding)
        render()
    }

    fun setPage(page: Int) {
        this.page = page
        render()
    }

    fun setMode(mode: String) {
        config = config.copy(mode = mode)
        render()
    }

    fun update(config: OverlayWindowConfig?) {
        // A null config returns before render, so the current views stay as they are.
        this.config = config ?: return
        render()
    }

    fun updateData(symbols: List<SymbolData>, page: Int, candles: List<CandlePoint>) {
        this.symbols = symbols
        this.page = page
        this.candles = candles
        render()
    }

    fun updateCandles(candles: List<CandlePoint>) {
        this.candles = candles
        // No rebuild here. Only a chart from the last render gets the candles. In list mode chart
        // is null, and the candles are kept for the next card.
        chart?.candles = candles
    }

    private fun pageSymbols(): List<SymbolData> {
        // An itemsPerPage of zero or less counts as 1. Example: 3 symbols at 2 per page, page 1
        // drops 2 and takes SOL alone. A page past the end gives an empty list.
        val perPage = config.itemsPerPage.coerceAtLeast(1)
        return symbols.drop(page * perPage).take(perPage)
    }

    private fun render() {
        removeAllViews()
        alpha = config.opacity
        // Cleared so that updateCandles never feeds a chart that is no longer in the layout.
        chart = null
        if (config.marketCard) {
            val symbol = pageSymbols().firstOrNull()
            addView(label(symbol?.let { "${it.base}/${it.quote}" } ?: "", 14f).apply {
                symbol?.let { s -> setOnClickListener { listener.onSymbolClick(s) } }
            })
            addView(label(config.timeLabel, 11f))
            // Only mode "mini" gives the compact 140 dp square. Any other mode gets 240 dp.
            val compact = config.mode == "mini"
            chart = CandleChartView(context).apply {
                this.compact = compact
                this.candles = this@OverlayView.candles
            }
            val size = ((if (compact) 140 else 240) * density).toInt()
            addView(chart, LayoutParams(size, size))
        } else {
            pageSymbols().forEach { symbol ->
                addView(label("${symbol.base}/${symbol.quote}", 14f).apply {
                    setOnClickListener { listener.onSymbolClick(symbol) }
                })
            }
            addView(Button(context).apply {
                text = addText
                setOnClickListener { listener.onAddClick() }
            })
        }
    }

    private fun label(text: String, size: Float): View = TextView(context).apply {
        this.text = text
        textSize = size
        setTextColor(Color.parseColor("#F5F5F5"))
    }
}
