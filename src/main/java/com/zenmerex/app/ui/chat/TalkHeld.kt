package com.zenmerex.app.ui.chat

import kotlinx.coroutines.flow.first

/** Đợi tới khi holding phát ra true. */
private suspend fun TalkKeeper.heldFirst(): Boolean = holding.first { it }
