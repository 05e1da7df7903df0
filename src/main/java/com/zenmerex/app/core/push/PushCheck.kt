package com.zenmerex.app.core.push

import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import kotlinx.serialization.json.JsonObject

/**
 * «Проверить уведомления» — сквозная проба доставки пуша.
 */
object PushCheck {
    /** Заголовок локального тоста. */
    const val TITLE = "ZenmeRex"

    const val TEXT = "Проверка уведомлений: всё работает"

    /** Показать локальный тост (заголовок [TITLE], текст [TEXT]); возврат — null при успехе, иначе текст ошибки показа. */
    var local: ((title: String, body: String) -> String?)? = null

    /** Наш device-token; null — токена нет, ветку APNs пропускаем. */
    var token: () -> String? = { null }

    /** Нужен ли телефону токен Apple; без него проба сообщает, что адреса для уведомлений нет. */
    var needsToken: Boolean = false

    /**
     * Прогнать пробу и сформировать человеческий отчёт (каждая строка — пункт чеклиста).
     * Канал сокета: подписка на нонс ДО отправки.
     */
    suspend fun run(
        client: HappierClient,
        waitMs: Long = 10_000,
    ): Outcome =
        coroutineScope {
            // A fresh nonce per run, so an echo from an earlier or concurrent check is never
            // counted as this one.
            val nonce = "check-${UUID.randomUUID()}"
            val t0 = System.currentTimeMillis()
            // Only our nonce completes the wait; null means nothing matched within waitMs.
            val socket = async { withTimeoutOrNull(waitMs) { client.pushTests.first { it == nonce } } }
            // Lets the collector start before the request goes out, so a fast echo is not missed.
            yield() // подписка успела встать до отправки
            val mine = token()
            val res = runCatching { client.pushTest(nonce, mine) }
            if (res.isFailure) socket.cancel() // отболевшая проба не должна жечь [waitMs] перед отчётом
            // On failure the && short-circuits, so the cancelled socket is never awaited. The time
            // covers the send and the echo together.
            val probeMs = if (res.isSuccess && socket.await() != null) {
                System.currentTimeMillis() - t0
            } else {
                null
            }
            val show = local
            // null means no show was attempted. "" means the show succeeded, because a null return
            // from local is mapped to "". Any other text is the show error.
            val shown = if (probeMs != null && show != null) show(TITLE, TEXT) ?: "" else null
            outcome(res.getOrNull(), res.exceptionOrNull()?.let { ErrorText.of(it, "нет связи с сервером") }, probeMs, shown, mine != null, show != null, needsToken)
        }

    /** Чистое формирование отчёта (без сети). */
    @Suppress("CyclomaticComplexMethod") // плоский перечень исходов APNs = строки чеклиста
    fun outcome(
        answer: JsonObject?,
        error: String?,
        socketMs: Long?,
        shown: String?,
        hasToken: Boolean,
        localShows: Boolean,
        needsToken: Boolean = false,
    ): Outcome {
        val lines = mutableListOf<String>()
        if (answer == null) {
            // With no server answer, the socket, local-show and token checks are all skipped.
            return Outcome(false, listOf("Сервер не ответил: ${error ?: "нет связи"}. Уведомления сейчас не дойдут."))
        }
        var ok = true

        // Сокет: единственный сквозной сигнал. Если он не вернулся, а локальный показ есть —
        // приложение не на связи.
        if (socketMs != null) {
            lines.add("Связь с сервером есть: проверка вернулась через $socketMs мс.")
        } else if (localShows) {
            lines.add("Проверка не вернулась по связи с сервером — пока приложение не на связи, уведомления не придут.")
            ok = false
        }

        // Локальный показ оцениваем только при живом сокете: "" — показано, иначе текст ошибки.
        if (localShows && socketMs != null) {
            if (shown == "") {
                lines.add("Уведомление показано — если его не видно, проверьте «Не беспокоить» и настройки уведомлений системы.")
            } else if (shown != null) {
                lines.add("Показать не удалось: $shown.")
                ok = false
            }
        }

        // A missing or non-object "apns" gives null here, so the when below falls through to the
        // else branch.
        val apns = answer["apns"].obj
        // Токен нужен, но Apple его не выдала.
        if (needsToken && !hasToken) {
            lines.add("Телефон не получил от Apple адрес для уведомлений: разрешите уведомления ZenmeRex в «Настройках» iPhone и откройте приложение с интернетом.")
            ok = false
        }
        // Without our token there is no APNs outcome to report, so that section is skipped.
        if (hasToken) {
            when (apns?.get("outcome").str) {
                "sent" -> lines.add(
                    "Apple приняла уведомление для этого телефона" +
                        (if (apns?.get("environment").str == "sandbox") " (тестовая сборка)" else "") +
                        ". Если оно не появилось, проверьте на телефоне: «Настройки» → «Уведомления» → ZenmeRex, режим «Фокус» и «Сводку уведомлений».",
                )
                "refused" -> {
                    lines.add("Apple отказала: ${apnsReason(apns?.get("reason").str, apns?.get("status").long)}.")
                    ok = false
                }
                "unreachable" -> {
                    lines.add("Сервер не достучался до Apple — уведомления на iPhone сейчас не идут.")
                    ok = false
                }
                "off" -> {
                    lines.add("На сервере не настроены уведомления для iPhone.")
                    ok = false
                }
                else -> {
                    // Сервер не вернул исход для нашего токена.
                    lines.add("Сервер не знает этот телефон — откройте приложение с интернетом, он запишется сам.")
                    ok = false
                }
            }
            // «Люди» — отдельный тумблер клиента: строка только при явном false, отсутствие поля
            // ничего не говорит и на результат не влияет.
            if (apns?.get("people")?.bool == false) {
                lines.add("Уведомления «Люди» на этом телефоне выключены в настройках приложения.")
            }
        }
        return Outcome(ok, lines)
    }

    /**
     * Unknown reasons are passed through unchanged.
     */
    fun apnsReason(reason: String?, status: Long?): String = when (reason) {
        "BadDeviceToken", "Unregistered" -> "телефон больше не принимает уведомления этой сборки — переустановите или откройте приложение"
        "TopicDisallowed", "DeviceTokenNotForTopic" -> "уведомления не для этого приложения — сообщите разработчику"
        "InvalidProviderToken", "ExpiredProviderToken" -> "сервер не прошёл проверку Apple — сообщите разработчику"
        "TooManyRequests" -> "слишком много уведомлений подряд — попробуйте через минуту"
        // With no reason, the status code is shown, or "?" when that is missing too.
        null -> "код ${status ?: "?"}"
        else -> reason
    }

    /** Исход проверки: [lines] — пункты чеклиста, [ok] — всё ли с уведомлениями в порядке. */
    data class Outcome(val ok: Boolean, val lines: List<String>)
}
