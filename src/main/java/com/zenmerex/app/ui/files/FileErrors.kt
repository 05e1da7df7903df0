/*
 * Classifies file-fetch failures into user-facing error text and a missing-file check, trying
 * typed exceptions first and message text last.
 */
package com.zenmerex.app.ui.files

import com.zenmerex.app.core.contracts.ActionFailureKind
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.net.HttpException

object FileErrors {
    private val MISSING = listOf(
        "no such file", "enoent", "not found", "не найден", "does not exist",
        "не существует", "нет такого файла",
    )

    /** User-facing error text for a failed file fetch. */
    fun text(e: Throwable, target: FileTarget): String = when {
        e is MediaReadException -> e.reason.message
        // Missing-file errors name the target path instead of showing the generic fallback text.
        isMissing(e) -> "Файл не найден: ${target.path}"
        else -> ErrorText.of(e, "Не удалось получить файл")
    }

    fun isMissing(e: Throwable): Boolean {
        if (e is MediaReadException) return e.reason.kind == ActionFailureKind.NotFound
        if (e is HttpException && e.code == 404) return true
        // Otherwise match the message text against known "missing file" phrases.
        val text = e.message.orEmpty().lowercase()
        // This is a substring match on the lowercased message, so "ENOENT: open failed" counts as
        // missing, while a null message never matches.
        return MISSING.any { it in text }
    }
}
