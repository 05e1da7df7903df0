package com.zenmerex.app.core.voice

/// Who may interrupt the agent while it speaks.
enum class VoiceBarge { Any, Owner, Tap }
