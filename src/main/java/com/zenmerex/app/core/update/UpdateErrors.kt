package com.zenmerex.app.core.update

import com.zenmerex.app.core.net.isConnectionFailure
import com.zenmerex.app.core.sync.FailureCauses

/**
 * Цепочка причин сбоя обновления → человеческая фраза. Отказ серверного сертификата
 * узнаётся по классам исключений в цепочке или по фразам движка в их сообщениях.
 */
internal object UpdateErrors {

    /** Причина неизвестна — отсылаем в журнал. */
    const val FAILED = "что-то пошло не так, подробности — в журнале"

    /** Заготовки сообщений о сбое. */
    const val SERVER_BUSY = "сервер обновлений временно не отвечает"
    const val UNREACHABLE = "сервер обновлений недоступен из сети этого компьютера"
    const val CUT_OFF = "соединение с сервером обновлений прервалось"

    /**
     * Completes the phrase "сервер …", as in the refusal text below.
     */
    private const val SERVER = "обновлений"

    private val unreachable = setOf(
        "UnknownHostException", "ConnectException",
        "NoRouteToHostException", "UnresolvedAddressException",
    )
    /**
     * Three digits after "HTTP ", the format UpdateChannelHttp puts in its errors.
     */
    private val httpCode = Regex("HTTP (\\d{3})")

    /** Фразы движка TLS об отказе в доверии сертификату. */
    private val untrusted = Regex(
        "PKIX path building failed|unable to find valid certification path|Trust anchor for certification path not found|CertPathValidatorException|CertificateException|certificate_unknown",
        RegexOption.IGNORE_CASE,
    )

    /** Классы исключений, означающие недоверенный сертификат сервера. */
    private val certificateClasses = setOf(
        "CertPathValidatorException", "SunCertPathBuilderException",
        "CertPathBuilderException", "CertificateException",
    )

    /**
     * Matches the English, Russian and errno wording for a full disk.
     */
    private val diskFull = Regex(
        "No space left on device|not enough space on the disk|Недостаточно места на диске|ENOSPC",
        RegexOption.IGNORE_CASE,
    )

    /** Известная причина сбоя или null, если в цепочке её нет. */
    fun cause(error: Throwable): FailureCauses.Cause? {
        // Only the first 8 links are read, so a long or looping cause chain still ends.
        val chain = generateSequence(error) { it.cause }.take(8).toList()
        val messages = chain.map { it.message.orEmpty() }
        // Certificate failure is checked before disk full, so it wins when the chain shows both.
        val certificate = chain.any { it::class.simpleName in certificateClasses } ||
            messages.any { untrusted.containsMatchIn(it) }
        if (certificate) return FailureCauses.Cause.CertificateUntrusted
        if (messages.any { diskFull.containsMatchIn(it) }) return FailureCauses.Cause.DiskFull
        return null
    }

    /** Короткая причина сбоя для сообщения пользователю. */
    fun reason(error: Throwable): String {
        // Order matters: known cause, unreachable host, broken connection, HTTP status, Cyrillic
        // message, then FAILED.
        cause(error)?.let { return FailureCauses.reason(it, "ZenmeRex", SERVER) }
        val chain = generateSequence(error) { it.cause }.take(8).toList()
        // These classes mean the host was never reached, and they take precedence over CUT_OFF.
        if (chain.any { it::class.simpleName in unreachable }) return UNREACHABLE
        if (chain.any(::isConnectionFailure)) return CUT_OFF
        // Takes the first status found in the chain. "…: HTTP 404" gives "сервер обновлений
        // отказал (код 404)".
        val status = chain.firstNotNullOfOrNull { httpCode.find(it.message.orEmpty())?.groupValues?.get(1)?.toIntOrNull() }
        if (status != null) {
            // 429 and every 5xx are treated as temporary.
            val r = status == 429 || status >= 500
            return if (r) SERVER_BUSY else "сервер $SERVER отказал (код $status)"
        }
        // Сообщение на кириллице уже понятно пользователю: берём его без префикса до ": ".
        return error.message?.trim()
            ?.takeIf { m -> m.any { it.code in 0x0430..0x044F || it.code in 0x0410..0x042F } }
            ?.substringAfter(": ")
            ?.replaceFirstChar { it.lowercase() }
            ?: FAILED
    }

    /**
     * Полное сообщение о сбое: что не удалось, почему и что делать дальше.
     * [again] — надпись кнопки повтора.
     */
    fun text(what: String, error: Throwable, retrying: Boolean, again: String = "Повторить"): String =
        cause(error)
            ?.let { cause ->
                val advice = if (retrying) "подождите: попробуем ещё раз через пару минут"
                             else "нажмите «$again»"
                "Не удалось $what. " + FailureCauses.text(cause, "ZenmeRex", advice, SERVER)
            }
            ?: run {
                val tail = if (retrying)
                    "Проверьте подключение — попробуем ещё раз через пару минут"
                else "Проверьте подключение и нажмите «$again»"
                "Не удалось $what: ${reason(error)}. $tail"
            }

    /**
     * Пояснение, пока скачивание ждёт повтора. Вместо [FAILED] подставляется заготовка
     * про прерванное соединение.
     */
    fun resuming(error: Throwable, waitMs: Long): String {
        // reason returns text starting in lower case, so the first letter is raised here.
        val cause = (reason(error).takeUnless { it == FAILED } ?: CUT_OFF)
            .replaceFirstChar { it.uppercase() }
        // Rounds up to whole seconds: 1500 ms gives 2, 1000 gives 1, 0 gives 0.
        val seconds = (waitMs + 999) / 1000
        return "$cause — продолжу скачивание через $seconds с с того же места"
    }

    /** Полная цепь причин (до 8 звеньев) для журнала. */
    fun detail(error: Throwable): String =
        generateSequence(error) { it.cause }.take(8)
            .joinToString(" ← ") { "${it::class.simpleName}: ${it.message}" }
}
