package com.zenmerex.app.ui.memory

/**
 * A share that can be undone: the sphere, the edit's id and summary; gone defaults to false.
 */
internal class Done(val spot: ConnectomeSpot, val id: String, val summary: String, val gone: Boolean = false)
