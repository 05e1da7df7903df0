package com.zenmerex.app.ui.games

/** One past game's labels before it is drawn. */
internal class PastWords(val title: String, val sub: String, val result: String?)
