package com.zenmerex.app.ui.assistants

/**
 * The texts of a place's window: the place itself, the window's title and its footer.
 */
class PlaceWindowsWords(val place: String, val title: String, val footer: String)
