package com.zenmerex.app.ui.sessions

/** Content type for every session row: none. */
private val NoContentType: (Int) -> Any? = { null }
