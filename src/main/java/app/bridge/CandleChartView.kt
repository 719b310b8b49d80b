/*
 * Draws a candlestick chart of the latest candles, folding an optional live price into the last
 * one, with a dashed line at the latest price, a label at the highest high and up to four time
 * labels. Setting candles or currentPrice invalidates the view, and onDraw rebuilds the layout and
 * price scale on each pass. Without candles it draws a fixed wave of placeholder candles.
 */
package app.bridge

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.sin

class CandleChartView(context: Context) : View(context) {
    private val upColor = Color.parseColor("#0ECB81")
    var compact: Boolean = false
    var currentPrice: Double? = null
        set(value) {
            field = value
            invalidate()
        }
    /**
     * Keeps only the last 24 entries, so the oldest candles of a longer list are dropped.
     */
    var candles: List<CandlePoint> = emptyList()
        set(value) {
            field = value.takeLast(24)
            invalidate()
        }

    /**
     * Shared by all candles: onDraw sets its color per candle and switches it to stroke for the
     * wick and fill for the body.
     */
    private val candlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = resources.displayMetrics.density
        style = Paint.Style.FILL
    }
    private val dashedLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = resources.displayMetrics.density
        style = Paint.Style.STROKE
        pathEffect = DashPathEffect(floatArrayOf(5f, 5f), 0f)
        color = Color.parseColor("#858585")
    }
    private val labelLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#D9D9D9")
        strokeWidth = resources.displayMetrics.density
        style = Paint.Style.STROKE
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#F5F5F5")
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }
    private val axisTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#8A8A8A")
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return

        val density = resources.displayMetrics.density
        val verticalPadding = paddingTop + 2f * density
        axisTextPaint.textSize = (if (compact) 8f else 13f) * resources.displayMetrics.scaledDensity
        // The time labels sit above the bottom padding, and the price area ends above their ascent
        // with a further gap, but always at least one dp below the top padding.
        val axisBaseline = height - paddingBottom - (if (compact) 6f else 8f) * density - axisTextPaint.fontMetrics.descent
        val priceBottom = (axisBaseline + axisTextPaint.fontMetrics.ascent - (if (compact) 4f else 7f) * density)
            .coerceAtLeast(verticalPadding + density)
        val left = paddingLeft.toFloat()
        val rightReserve = if (compact) 11f * density else 18f * density
        val right = width - paddingRight - rightReserve
        val chartWidth = right - left
        // Candles fill only the first 76% of the width, while the dashed price line runs on to
        // right.
        val chartRight = left + chartWidth * 0.76f
        // Without data, draw a synthetic wave of placeholder candles
        val sourceCandles = if (candles.isEmpty()) {
            (0 until 18).map { index ->
                val open = sin(index * 0.72) * 0.55 + sin(index * 0.23) * 0.3
                val close = sin((index + 1) * 0.72) * 0.55 + sin((index + 1) * 0.23) * 0.3
                CandlePoint(
                    open = open,
                    high = maxOf(open, close) + 0.25,
                    low = minOf(open, close) - 0.25,
                    close = close,
                )
            }
        } else {
            candles
        }
        // The live price updates the latest candle
        val displayCandles = if (currentPrice != null && candles.isNotEmpty()) {
            val latest = sourceCandles.last()
            val current = currentPrice!!
            // High and low widen to include the live price and close becomes it, so a price of 105
            // on a candle with high 103 raises the high to 105.
            sourceCandles.dropLast(1) + latest.copy(
                high = maxOf(latest.high, current),
                low = minOf(latest.low, current),
                close = current,
            )
        } else {
            sourceCandles
        }
        val candleWidth = (chartRight - left) / displayCandles.size.coerceAtLeast(1)

        val allMax = displayCandles.maxOf { it.high }
        val allMin = displayCandles.minOf { it.low }
        // Pads the scale 10% below the lowest low and 18% above the highest high: lows of 100 and
        // highs of 110 give 99 to 111.8, a range of 12.8. If all prices are equal, 1.0 is used as
        // the height so the range stays above zero.
        val rawHeight = (allMax - allMin).takeIf { it > 0 } ?: 1.0
        val minPrice = allMin - rawHeight * 0.10
        val maxPrice = allMax + rawHeight * 0.18
        val range = maxPrice - minPrice

        // Maps prices linearly, minPrice to priceBottom and maxPrice to verticalPadding, so higher
        // prices sit higher; with the scale above, 105.4 lands halfway.
        fun y(price: Double): Float {
            return mapToY(priceBottom, minPrice, range, verticalPadding, price)
        }

        displayCandles.forEachIndexed { index, candle ->
            val openY = y(candle.open)
            val closeY = y(candle.close)
            val highY = y(candle.high)
            val lowY = y(candle.low)
            val cx = left + candleWidth * (index + 0.5f)
            val up = candle.close >= candle.open
            candlePaint.color = if (up) upColor else Color.parseColor("#F6465D")
            candlePaint.style = Paint.Style.STROKE
            canvas.drawLine(cx, highY, cx, lowY, candlePaint)
            candlePaint.style = Paint.Style.FILL
            val halfBodyWidth = candleWidth * 0.38f
            canvas.drawRect(
                cx - halfBodyWidth,
                minOf(openY, closeY),
                cx + halfBodyWidth,
                maxOf(openY, closeY).coerceAtLeast(minOf(openY, closeY) + density * 1.5f),
                candlePaint,
            )
        }

        val latestPrice = currentPrice ?: displayCandles.last().close
        val latestY = y(latestPrice)
        canvas.drawLine(left, latestY, right, latestY, dashedLinePaint)

        textPaint.textSize = (if (compact) 8.5f else 14f) * resources.displayMetrics.scaledDensity
        // maxByOrNull keeps the first index with the highest high, so ties label the earliest
        // candle.
        val highIndex = displayCandles.indices.maxByOrNull { displayCandles[it].high } ?: (displayCandles.size - 1)
        val highText = formatPrice(allMax)
        val highX = left + candleWidth * (highIndex + 0.5f)
        val labelWidth = textPaint.measureText(highText)
        // The label sits mostly left of that candle and is clamped inside the chart. A chart
        // narrower than the label starts it at the left edge.
        val safeHighX = (highX - labelWidth * 0.70f).coerceAtMost(right - labelWidth - 14f * density).coerceAtLeast(left + 4f * density)
        // The label sits 3 dp above the highest high, with its baseline at least one text size
        // below the top padding.
        val safeHighY = (y(allMax) - 3f * density).coerceAtLeast(verticalPadding + textPaint.textSize)
        canvas.drawText(highText, safeHighX, safeHighY, textPaint)
        val labelEndX = safeHighX + labelWidth
        canvas.drawLine(labelEndX + density, safeHighY - textPaint.textSize * 0.45f, labelEndX + density * 8f, safeHighY - textPaint.textSize * 0.45f, labelLinePaint)

        if (candles.size >= 2) {
            // Labels the first, one-third, two-thirds and last candles: 0, 8, 16 and 23 for 24
            // candles. With 2 candles that is 0, 0, 1 and 1, so each label is drawn twice in
            // place.
            val indices = intArrayOf(0, candles.size / 3, (candles.size * 2) / 3, candles.lastIndex)
            indices.forEach { index ->
                val rawTimestamp = candles.getOrNull(index)?.timestamp ?: return@forEach
                // Timestamps in seconds are converted to milliseconds
                val timestampMs = if (rawTimestamp > 10_000_000_000L) rawTimestamp else rawTimestamp * 1000L
                val label = timeFormat.format(Date(timestampMs))
                // Spreads labels over the full chartWidth by index fraction, putting index 8 of 24
                // at 8/23 of it, and centers each label on its point.
                val x = (left + chartWidth * index / (candles.size - 1) - axisTextPaint.measureText(label) / 2f)
                canvas.drawText(label, x, axisBaseline, axisTextPaint)
            }
        }
    }

    companion object {
        private fun mapToY(baseline: Float, minPrice: Double, range: Double, top: Float, value: Double): Float {
            return baseline - (((value - minPrice) / range) * (baseline - top)).toFloat()
        }

        /**
         * Prices of 1,000 or more get one decimal with grouping, so 12345.67 shows as 12,345.7;
         * smaller ones get four decimals, so 0.5 shows as 0.5000. Locale.US fixes the separators
         * whatever the device locale.
         */
        private fun formatPrice(value: Double): String {
            return if (value >= 1_000.0) {
                String.format(Locale.US, "%,.1f", value)
            } else {
                String.format(Locale.US, "%.4f", value)
            }
        }
    }
}
