package com.zenmerex.app.ui.memory

/** The next token a lit area or lens request takes: each request gets its own, so a late answer can tell it is stale. */
internal var nextLitToken = 1L
