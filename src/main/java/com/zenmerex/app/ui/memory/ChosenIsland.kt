package com.zenmerex.app.ui.memory

/** A chosen island: its id, name and engrams. */
data class ChosenIsland(val id: String, val name: String, val engrams: List<String>)
