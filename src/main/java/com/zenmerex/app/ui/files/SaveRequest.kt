package com.zenmerex.app.ui.files

// The id keeps two successive saves of the same copy apart as two requests
data class SaveRequest(val target: FileTarget, val askWhere: Boolean, val id: Long = System.nanoTime())
