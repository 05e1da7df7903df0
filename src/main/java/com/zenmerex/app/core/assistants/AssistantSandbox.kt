package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.accounts.ConnectedAccount
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The assistant's cage as the computer reports it over the `zenmerex.sandbox.status` RPC,
 * reduced to the words shown in the assistant's settings and chat. Whether the cage is ready
 * is the computer's word; this object only phrases it.
 */
object AssistantSandbox {
    data class Status(
        /** The computer reports the cage in `trial` mode. */
        val on: Boolean,
        /** The computer's state word; "off" when it sent none. */
        val state: String,
        /** Why the cage does not run, in the computer's words; null when blank or missing. */
        val reason: String?,
        /** Why the cage is not available on this computer; null when blank or missing. */
        val unavailable: String?,
        /** Warnings the computer raised about the cage. */
        val warnings: List<String>,
        /** true — the own chat runs in the cage, false — outside it, null — not reported. */
        val ownChatCaged: Boolean? = null,
        /** The computer reports folder controls for the cage. */
        val folderControls: Boolean = false,
    )

    /** Leads and tails of the computer's refusal lines in a chat. */
    private const val REFUSAL_PREFIX = "Клетка: ход не запущен — "
    private const val REFUSAL_PREFIX_BEFORE = "Песочница (проба): ход не запущен — "
    private const val REFUSAL_TAIL = ". Вне клетки ничего не запускается"
    private const val REFUSAL_TAIL_BEFORE = ". Вне клетки ассистент в пробе не запускается"

    /** The RPC that asks the computer for the cage status. */
    const val STATUS_RPC = "zenmerex.sandbox.status"

    const val loginFooter = "Вход клетки: его делает сама программа нейросети на компьютере ассистента — тот же аккаунт, те же лимиты. Один вход на компьютер — для всех его ассистентов; ключ входа хранится вне клетки. Выбирать аккаунт в «Модели» не нужно."

    /** Asks the computer for the status; null on any failure or an answer that is not a success. */
    suspend fun status(client: HappierClient, machineId: String, sessionId: String): Status? {
        // Anything thrown by the RPC call or by statusOf becomes null, so callers cannot tell a
        // failed call from a refusal.
        return runCatching {
            val result = client.machineRpc(
                machineId,
                STATUS_RPC,
                jsonOf("sessionId" to sessionId),
                20_000L,
            )
            statusOf(result)
        }.getOrNull()
    }

    /** Parses the computer's answer body; null when `ok` is not true. */
    fun statusOf(json: JsonElement?): Status? {
        // A missing `ok`, or any value other than true, makes the whole answer count as no status.
        if (json["ok"].getBool() != true) return null
        val status = json["status"]
        // Only the exact word "trial" turns the cage on; any other mode, or none, reads as off.
        return Status(
            on = status["mode"].getStr() == "trial",
            state = status["state"].getStr() ?: "off",
            reason = status["reason"].getStr()?.takeIf { it.isNotBlank() },
            unavailable = status["unavailableReason"].getStr()?.takeIf { it.isNotBlank() },
            warnings = status["warnings"].getArr().orEmpty().mapNotNull { it.getStr() },
            ownChatCaged = when (status["ownChat"].getStr()) {
                "cage" -> true
                "outside" -> false
                else -> null
            },
            folderControls = status["folderControls"].getBool() == true,
        )
    }

    /**
     * The panel's caption: an old computer when the cage is not on, otherwise where the own
     * chat runs; groups alone when nothing is known about the own chat.
     */
    fun caption(status: Status?): String = when {
        // The cage-off case is checked first, so an off cage gets the old-version line even if
        // ownChatCaged is known. A null status falls through to the groups-only line.
        status != null && !status.on -> "На компьютере ассистента старая версия ZenmeRex — клетка включится после её обновления"
        status?.ownChatCaged == true -> "Ассистент работает в клетке — в личном чате, в группах, и агенты, которых он запускает. Что клетке открыто, выбираете вы ниже"
        status?.ownChatCaged == false -> "В группах ассистент отвечает из клетки; личный чат на этом компьютере пока идёт вне клетки, с прежним доступом"
        else -> "В группах ассистент отвечает из клетки"
    }

    /** The sign-in state of the assistant's agent for the cage. */
    enum class LoginState { None, Ok, SignInAgain, NotRenewed;
        companion object {
            fun of(login: ConnectedAccount?): LoginState = when {
                login == null -> None
                // needsSignIn is checked before the status word, so a login that needs sign-in is
                // SignInAgain even when its status is "refresh_failed_retryable".
                login.needsSignIn -> SignInAgain
                login.status == "refresh_failed_retryable" -> NotRenewed
                else -> Ok
            }
        }
    }

    /** One sign-in line in the cage panel, headed by the agent's title when it is known. */
    fun loginLine(agentId: String, state: LoginState): String {
        // An unknown agent id is shown as it stands in place of a title.
        val agent = AgentKind.of(agentId)?.title ?: agentId
        return "$agent: " + when (state) {
            LoginState.None -> "входа клетки ещё нет — компьютер сделает его сам из своего входа, или войдите здесь"
            LoginState.Ok -> "вход выполнен"
            LoginState.SignInAgain -> "вход больше не действует — войдите заново"
            LoginState.NotRenewed ->
                "вход не удалось продлить: компьютер не достучался до сервиса, попробует снова сам"
        }
    }

    /** The line after a sign-in is written: whether the assistant restarted on it right away. */
    fun afterSignIn(restarted: Boolean): String =
        if (restarted) {
            "Ассистент перезапускается и продолжит в клетке на этом входе."
        } else {
            "Ассистент перейдёт на этот вход, когда закончит ответ: перезапустите чат в его настройках."
        }

    /** One warning for the cage panel: known machine words get a plain line, others pass through. */
    fun warningText(warning: String): String = when {
        // "groups not served" may appear anywhere in the warning, while "no swap" must lead it.
        warning.contains("groups not served") ->
            "группы в клетке не обслуживаются: у клеток нет ограничителей cgroup"
        warning.startsWith("no swap") ->
            "на компьютере нет свопа: при нехватке памяти ход прервётся раньше"
        else -> warning
    }

    /** All warnings in one line; null when there are none. */
    fun warningsLine(status: Status?): String? =
        status?.warnings?.takeIf { it.isNotEmpty() }
            ?.let { "Учтите: " + it.joinToString("; ") { warning -> warningText(warning) } }

    /** The cage's state line for the panel; null when offline, the cage is off or nothing is to say. */
    fun statusLine(status: Status?, online: Boolean, login: LoginState? = null): String? {
        // The line is null when offline, when the status is missing, when the cage is off, or when
        // the cage is not ready and gave no reason.
        if (online && status != null && status.on) {
            // The login state matters only when the cage is ready. A non-ready cage reports its
            // reason instead, whatever the login.
            if (status.state == "ready" && login == LoginState.SignInAgain) {
                return "Ходы не выполняются: вход клетки больше не действует — нажмите «Войти заново» ниже"
            }
            if (status.state == "ready" && login == LoginState.NotRenewed) {
                return "Клетка работает, но вход не удалось продлить: компьютер не достучался до сервиса — попробует снова сам"
            }
            if (status.state == "ready") {
                return "Клетка работает"
            }
            // This is an exact match, so this reason gets its own line instead of the generic
            // "Ходы не выполняются" form.
            if (status.reason == "self-test not run yet") {
                return "Перед первым ходом компьютер проверит клетку"
            }
            if (status.reason != null) {
                return "Ходы не выполняются: " + reasonText(status.reason) +
                    ". Вне клетки ничего не запускается — устраните причину"
            }
        }
        return null
    }

    /**
     * The computer's reason in plain words. Checks run in order, so a reason matching several
     * patterns gets the first line; an unknown reason passes through.
     */
    fun reasonText(reason: String): String = when {
        reason.startsWith("provider gemini renews its own login") ->
            "Gemini сам продлевает свой вход — в клетке так пока нельзя"
        reason.startsWith("provider qwen has no subscription connected") ->
            "Qwen пока не подключается как аккаунт — а свой вход в клетку отдавать нельзя"
        reason.startsWith("provider opencode has not passed its live stand") ->
            "OpenCode в клетке пока работает только на сервисе моделей — выберите его в «Моделях»"
        reason.startsWith("nothing is chosen for OpenCode to run on") ->
            "для OpenCode не выбрано, на чём работать — бесплатные модели OpenCode сами не включаются. Выберите для ассистента сервис моделей в «Моделях» или переключите его на Claude или Codex"
        reason.startsWith("a Claude subscription runs in Claude Code only") ->
            "подписка Claude работает только в Claude Code — OpenCode её не получает. Выберите для ассистента сервис моделей в «Моделях» или переключите его на Claude"
        reason.startsWith("an API key connected as an account does not go into the cage") ->
            "ключ API, подключённый как аккаунт, в клетку не идёт. Подключите этого провайдера как сервис моделей в «Моделях» — ключ останется на компьютере"
        // Both conditions must hold. A reason with this lead but no "subscription connected" falls
        // through to later branches or passes unchanged.
        reason.startsWith("OpenCode in ") && reason.contains("subscription connected") ->
            "собственный вход OpenCode и его ключи в клетку не идут. Выберите для ассистента сервис моделей в «Моделях» или переключите его на Claude или Codex"
        reason.startsWith("the agent's program lies where its cage writes") ->
            "программа нейросети лежит в папке, открытой ассистенту на запись, — клетка могла бы её подменить. Закройте окошко на эту папку в «Окошках клетки» или установите нейросеть в другое место"
        reason.startsWith("the program '") && reason.contains("is not found on this computer") ->
            "программа нейросети на компьютере ассистента не найдена — установите её там"
        reason.contains("lies loose in a folder no cage is given") ->
            "программа нейросети лежит прямо в домашней папке или среди ключей компьютера — такую папку клетке не дают. Установите нейросеть в отдельную папку"
        reason.contains("is a command script: a cage starts a program itself") ->
            "эта нейросеть на компьютере запускается командным файлом — клетка запускает только саму программу. Переустановите нейросеть"
        reason.startsWith("this computer has no JavaScript runtime of the node's own") ->
            "на компьютере ассистента нет среды ZenmeRex для запуска этой нейросети — обновите ZenmeRex на нём"
        reason.startsWith("the interpreter '") && reason.contains("is not found on this computer") ->
            "программе нейросети на компьютере ассистента не на чем запуститься (нет её интерпретатора) — переустановите нейросеть"
        reason.startsWith("provider ") && reason.contains("has no cage yet") ->
            "у этой нейросети пока нет клетки: её вход пришлось бы положить внутрь. Выберите другую нейросеть или сервис моделей"
        // This branch sits after the "has no cage yet" check, so a codex reason containing both
        // phrases gets the no-cage line.
        reason.startsWith("provider codex ") && reason.contains("(Э1:") ->
            "на компьютере старая версия ZenmeRex — для Codex её нужно обновить"
        // This catch-all for "cage contract" comes after the more specific provider branches, so
        // it only takes reasons none of them matched.
        reason.startsWith("provider ") && reason.contains("cage contract") ->
            "этот провайдер пока не проверен в клетке"
        reason == "assistant not on memory 2.0" ->
            "ассистент ещё на классической памяти — «Память 2.0» включится сама со следующим запуском чата (на компьютере нужна новая версия ZenmeRex)"
        reason.startsWith("memory 2.0 without its layered memory") ->
            "перезапустите чат ассистента — с новой версией ZenmeRex на компьютере память включится целиком: в клетке она приходит только снаружи"
        reason.startsWith("the assistant's memory is being put in place by its night") ->
            "память ассистента сейчас обновляется — отправьте сообщение ещё раз через минуту"
        reason.startsWith("«Память 2.0» is not set up in the assistant's folder") ->
            "«Память 2.0» ещё не готова в папке ассистента — перезапустите чат"
        reason.startsWith("the assistant's memory folder is not a plain folder") ->
            "папка памяти ассистента устроена необычно (например, это ссылка) — с такой клетка не запускается"
        reason.startsWith("the previous cage of this assistant is still ending") ->
            "прошлая клетка этого ассистента ещё закрывается — отправьте сообщение ещё раз через минуту"
        reason.startsWith("no separate login") || reason.startsWith("no sign-in for the cage") ->
            "на компьютере ассистента нет входа в нейросеть для клетки — войдите один раз"
        reason == "this computer's sandbox is not set up" -> "клетка на этом компьютере ещё не включена — нажмите «Включить» ниже, в «Песочнице на этом компьютере»"
        reason == "quarantined after a cage fault" -> "клетка на карантине после сбоя"
        // substringAfter returns the whole reason when ": " is absent. So "cage self-test failed:
        // x" shows "x", while a reason with no ": " is shown in full inside the brackets.
        reason.startsWith("cage self-test failed") -> "клетка не прошла проверку (${reason.substringAfter(": ")})"
        reason.startsWith("another chat of this assistant is in") ->
            "в клетке сейчас другой чат этого ассистента — личный чат ассистента идёт по одному"
        reason.contains("hacage.exe") && reason.contains("missing") ->
            "песочница не настроена"
        reason.startsWith("node cannot build a cage") -> "не удалось подготовить песочницу на компьютере"
        reason.startsWith("unprivileged user namespaces disabled") ->
            "на компьютере выключены пространства имён пользователей — песочнице не на чем строить клетку"
        reason.startsWith("user.max_user_namespaces is 0") ->
            "на компьютере запрещены пространства имён пользователей (user.max_user_namespaces = 0)"
        reason.startsWith("AppArmor restricts unprivileged userns") ->
            "AppArmor на компьютере не даёт песочнице пространства имён (Ubuntu 24.04 и новее)"
        reason.startsWith("kernel rejects a seccomp bpf filter") ->
            "ядро компьютера не принимает фильтр seccomp"
        reason == "bwrap missing or version unreadable" ->
            "на компьютере нет bubblewrap (bwrap)"
        // Only the "bwrap " lead is dropped, so "bwrap X < Y" shows "X < Y" and the comparison
        // stays visible.
        reason.startsWith("bwrap ") && reason.contains(" < ") ->
            "bubblewrap на компьютере слишком старый (${reason.removePrefix("bwrap ")})"
        else -> reason
    }

    /**
     * Rewrites a computer's refusal line from a chat into plain words with what to do next;
     * null when the text is not a refusal line.
     */
    fun chatLine(text: String): String? {
        // Each lead is paired with its own tail, because the two refusal forms end differently.
        val (lead, tail) = when {
            text.startsWith(REFUSAL_PREFIX) -> REFUSAL_PREFIX to REFUSAL_TAIL
            text.startsWith(REFUSAL_PREFIX_BEFORE) -> REFUSAL_PREFIX_BEFORE to REFUSAL_TAIL_BEFORE
            else -> return null
        }
        // When the tail is absent, substringBeforeLast keeps everything after the lead, so a
        // cut-off line still yields a reason. For example, "Клетка: ход не запущен — quarantined
        // after a cage fault. Вне клетки ничего не запускается" gives "quarantined after a cage
        // fault".
        val body = text.removePrefix(lead).substringBeforeLast(tail).trim()
        val action = when {
            // These prefixes must stay in step with the matching branch in reasonText, so the
            // reason and the action describe the same case.
            body.startsWith("no separate login") || body.startsWith("no sign-in for the cage") ->
                "Нажмите «Войти» в настройках ассистента, под «Клетка», и отправьте сообщение ещё раз."
            // This is an exact match, like its reasonText branch; a reason with any extra text
            // gets the generic action.
            body == "this computer's sandbox is not set up" ->
                "Включите клетку на этом компьютере: настройки ассистента → «Права и клетка» → «Включить» — Windows один раз спросит разрешение."
            else -> "Устраните причину и отправьте сообщение ещё раз — вне клетки ничего не запускается."
        }
        // Both leads come out under REFUSAL_PREFIX, so lines in the older wording read the same as
        // current ones.
        return "$REFUSAL_PREFIX${reasonText(body)}. $action"
    }

    fun isOn(settings: JsonObject?, key: String?): Boolean = key != null

}
