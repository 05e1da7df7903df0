package com.zenmerex.app.ui.achievements

/** Вид бейджа: получен, ещё не получен или секретный. */
enum class BadgeLook { Got, NotYet, Secret }
