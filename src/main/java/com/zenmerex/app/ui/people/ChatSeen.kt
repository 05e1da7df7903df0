package com.zenmerex.app.ui.people

/** A read watermark: the sequence number a person has seen, and when (if known). */
class ChatSeen(val seq: Long, val person: String, val at: Long?)
