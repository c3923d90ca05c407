// Stand-in for the Pikolo colour picker's listeners (com.madrapps.pikolo), which no registry here serves.
package com.madrapps.pikolo.listeners

interface OnColorSelectionListener {
    fun onColorSelected(color: Int)
}

open class SimpleColorSelectionListener : OnColorSelectionListener {
    override fun onColorSelected(color: Int) {}
}
