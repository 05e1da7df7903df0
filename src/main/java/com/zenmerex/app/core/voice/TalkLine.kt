package com.zenmerex.app.core.voice

/** One line of the conversation, named by its [key]. */
data class TalkLine(
  val key: String,
  val mine: Boolean,
  val text: String,
  val other: Int? = null,
)
