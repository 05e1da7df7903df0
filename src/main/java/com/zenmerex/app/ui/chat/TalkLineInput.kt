package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.voice.TalkLine
import kotlinx.coroutines.flow.FlowCollector

/** Each change to the talk lines counts as user input for the app lock. */
internal val TalkLineInput = FlowCollector<List<TalkLine>> { AppLock.current?.input() }
