/*
 * Holds one price candle's open, high, low and close with an optional timestamp, with data-class
 * equality and a toString listing every field.
 */
package app.bridge

data class CandlePoint(
    val open: Double,        // 开盘价
    val high: Double,        // 最高价
    val low: Double,         // 最低价
    val close: Double,       // 收盘价
    val timestamp: Long? = null  // 时间戳，可选
) {
    override fun toString(): String {
        return "CandlePoint(open=$open, high=$high, low=$low, close=$close, timestamp=$timestamp)"
    }
}
