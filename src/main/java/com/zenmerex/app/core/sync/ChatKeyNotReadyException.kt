package com.zenmerex.app.core.sync

/**
 * Ключ чата ещё не открыт.
 */
class ChatKeyNotReadyException : IllegalStateException("Ключ чата ещё не открылся")
