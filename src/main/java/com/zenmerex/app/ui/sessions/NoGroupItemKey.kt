package com.zenmerex.app.ui.sessions

/** Content type for every group item: none. */
private val NoGroupItemContentType: (RemoteRow) -> Any? = { null }
