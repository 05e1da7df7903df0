package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.Transcript

/** Параметры экрана беседы, которые задаёт встраивающий его код. */
class ChatScreenHost(
  val compact: Boolean = false,
  val onScreen: () -> Boolean,
  val historyReady: (transcript: Transcript, chat: SessionInfo, messages: List<ChatItem>) -> Boolean,
  val onRead: suspend (String, Long) -> Unit,
  val onMic: (() -> Unit)? = null,
  val wholeTail: Boolean = false,
  val inputFocus: FocusRequester? = null,
  val beforeSpeak: () -> Unit = {},
  val onReadPending: (localId: String, readAt: Long) -> Unit = { _, _ -> },
  val header: (@Composable ColumnScope.() -> Unit)? = null,
)
