package com.zenmerex.app.ui.memory

/**
 * Private, so only code in this file can build one; gone defaults to false.
 */
private class Done(val spot: ConnectomeSpot, val id: String, val summary: String, val gone: Boolean = false)
