package com.zenmerex.app.core.net

import java.io.IOException

/**
 * Ответа не было за [timeoutMs] мс.
 * Относится к типу [IOException].
 */
class NoAnswerException(val timeoutMs: Long) :
    IOException("Нет ответа за ${timeoutMs / 1000}")
