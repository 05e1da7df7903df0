package com.zenmerex.app.ui.term

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.sync.AgentSignIn

/**
 * Отправляет код в сессию входа; при отказе записывает сообщение об ошибке в codeError,
 * при успехе очищает его.
 */
internal suspend fun checkCode(session: AgentSignIn.Session, code: String, codeError: MutableState<String?>) {
    val saved = session.sendCode(code)
    // A rejected code shows the message. An accepted one clears any earlier error.
    codeError.value = if (saved) null else "Компьютер не принял код — попробуйте ещё раз."
}
