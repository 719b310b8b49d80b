/*
 * Holds one trading-pair entry, with fromMap building it from a loosely typed map and giving each
 * missing or wrongly typed field a default.
 */
package app.bridge

data class SymbolData(
    val symbol: String,      // 交易对代码，如 "BTCUSDT"
    val type: String,        // 市场类型，默认 "spot"
    val base: String,        // 基础货币，如 "BTC"
    val quote: String,       // 计价货币，如 "USDT"
    val order: Int,          // 排序序号
    val pinned: Boolean      // 是否置顶
) {
    companion object {
        /**
         * The pinned flag is read from the key isPinned, and type defaults to spot; order must be
         * an Int, so a Long or a String such as "3" becomes 0.
         */
        fun fromMap(map: Map<*, *>): SymbolData {
            return SymbolData(
                symbol = map["symbol"] as? String ?: "",
                type = map["type"] as? String ?: "spot",
                base = map["base"] as? String ?: "",
                quote = map["quote"] as? String ?: "",
                order = map["order"] as? Int ?: 0,
                pinned = map["isPinned"] as? Boolean ?: false
            )
        }
    }
    
    override fun toString(): String {
        return "SymbolData(symbol=$symbol, type=$type, base=$base, quote=$quote, order=$order, isPinned=$pinned)"
    }
}
