package com.zenmerex.app.ui.chat

// Упорядочивает голосовые маршруты по первому элементу тройки.
internal fun <B, C> List<Triple<String, B, C>>.sortedByFirst(): List<Triple<String, B, C>> = sortedBy { it.first }
