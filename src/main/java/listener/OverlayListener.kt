package listener

import app.bridge.SymbolData

/**
 * What the overlay's controls report to the overlay's owner.
 */
interface OverlayListener {
    fun onSymbolClick(symbol: SymbolData)

    fun onAddClick()
}
