package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.ChatTails

/** Строки чата из кэша без проверки актуальности снимка; null, если их нет. */
suspend fun chatRows(tails: ChatTails, info: SessionInfo): List<RawMessage>? =
    tails.rows(info.id)
