package com.zenmerex.app.core.model

/** The session's status word. */
enum class ChatStatus { NeedsYou, Asleep, Working, Background, Failed, Paused, Ready, Offline, Idle }
