package com.zenmerex.app.ui.files

// Lets whoever shows a viewer show or hide its bars
class ViewerBars internal constructor(private val flip: () -> Unit) {
    // Shows the bars if hidden, hides them if shown
    fun toggle() = flip()
}
