/*
 * Settings and candles for one overlay window, replaced by copies when changed.
 */
package app.bridge

data class OverlayWindowConfig(
    val opacity: Float,
    val itemsPerPage: Int,
    val mode: String,
    val marketCard: Boolean,
    val timeLabel: String,
    val candles: List<CandlePoint>,
)
