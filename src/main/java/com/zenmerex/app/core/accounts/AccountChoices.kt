package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.model.ProviderUsage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Названия и строки для выбора аккаунта. Чистые функции: работают только
 * с уже прочитанными значениями.
 */
object AccountChoices {

    /**
     * Источники рантайм-события, которые вообще могут означать проблему аккаунта.
     * Прочие отсекаются до любого разбора текста.
     */
    private val PROVIDER_SOURCES = setOf(
        "provider_status_error",
        "provider_session_error",
        "provider_process_exit",
        "auth_error",
        "usage_limit",
        "unknown",
    )

    enum class Problem(val words: String) {
        /** Провайдер требует войти заново. */
        NeedsSignIn("нужен вход заново"),
        /** На счёте кончились кредиты. */
        NoCredits("нет кредитов"),
        /** Учётная запись заблокирована или отправлена на проверку. */
        Blocked("заблокирован"),
    }

    /** Тариф словами («Max 20x»). */
    fun planTitle(raw: String?): String? {
        val p = raw?.trim()?.lowercase() ?: return null
        if (p.isEmpty()) return null
        // find() matches anywhere in the lowercased value, so "max_20x", "max 20x" and
        // "plan_max5x" all give "Max Nx".
        Regex("""max[_ ]?(\d+)x""").find(p)?.let { return "Max ${it.groupValues[1]}x" }
        // Unknown plans keep their original casing with only the first letter raised, so
        // "business" becomes "Business".
        return when (p) {
            "free" -> "Бесплатный"
            "pro" -> "Pro"
            "max" -> "Max"
            "team" -> "Team"
            "enterprise" -> "Enterprise"
            "plus" -> "Plus"
            else -> raw.trim().replaceFirstChar { it.uppercase() }
        }
    }

    private fun kindOf(a: ConnectedAccount): String = when {
        a.service.subscription && a.kind == "token" -> "${a.service.kindTitle} · вход без лимитов"
        a.service.subscription -> a.service.kindTitle
        else -> "ключ API ${if (a.service == AccountService.Anthropic) "Anthropic" else "OpenAI"}"
    }

    /**
     * Строка под именем: части через « · » и состояние — проблема аккаунта
     * или свежий снимок квоты. Пустая строка даёт null.
     */
    private fun line(
        parts: List<String>,
        reading: ProviderUsage?,
        problem: Problem?,
        nowMs: Long,
    ): String? {
        // A known problem hides the quota. An outdated reading shows nothing, and only its worst
        // metric is considered.
        val state = problem?.words ?: reading?.takeIf { !it.outdated(nowMs) }?.worst(nowMs)?.let { m ->
            // Без процента состояние не показывается.
            val used = m.usedPct ?: return@let null
            // At 100 % or more this shows the limit and, if known, its reset time. Below that the
            // percentage is truncated, so 99.7 shows as 99 %.
            if (used >= 100.0) "лимит" + (m.resetAt?.let { " до ${it.clock()}" } ?: "")
            else "${m.title}: ${used.toInt()} %"
        }
        // With no parts and no state the line is null, not empty.
        val joined = (parts + listOfNotNull(state)).joinToString(" · ").takeIf { it.isNotEmpty() }
        return joined
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe. It uses
     * the JVM default time zone.
     */
    private fun Long.clock(): String =
        SimpleDateFormat("HH:mm", Locale("ru")).format(Date(this))

    /**
     * Варианты выбора аккаунта для агента.
     *
     * @param nativeUsage снимок квоты встроенного входа, если он известен.
     * @param problems    проблемы сессий по ключам выбора (см. [problemsOf]).
     * @param login       встроенный вход на компьютере.
     * @param current     выбранный сейчас вариант.
     * @param subjects    подписи аккаунтов по ключам выбора (см. [subjectsOf]).
     * @param now         момент вывода, по нему оценивается свежесть снимков.
     */
    fun items(
        state: ConnectedAccounts.State,
        agentId: String,
        usage: Map<String, ProviderUsage>,
        login: NativeLogin? = null,
        nativeUsage: ProviderUsage? = null,
        problems: Map<String, Problem> = emptyMap(),
        current: ConnectedAccounts.Choice? = null,
        subjects: Map<String, Set<String>> = emptyMap(),
        now: Long = System.currentTimeMillis(),
    ): List<Item> {
        // Sandbox logins and watch-only accounts are dropped here, so they never match the native
        // login and never count toward duplicate names.
        val accounts = state.forAgent(agentId)
            .filterNot { ConnectedAccounts.isSandboxLogin(it.profileId) || it.watchOnly }
        // Аккаунт, совпадающий со встроенным входом, показывается строкой встроенного входа.
        val nativeSubjects = subjects[ConnectedAccounts.choiceKey(ConnectedAccounts.Choice.Native)].orEmpty()
        // Only runnable accounts can match, and only the first match is used.
        val native = accounts.firstOrNull {
            it.canRun && sameAccount(
                it,
                its = setOfNotNull(usage[it.key]?.accountSubjectId) +
                    subjects[it.key].orEmpty(),
                login = login,
                nativeSubjects = nativeSubjects,
            )
        }
        // Одинаковые имена различаются хвостом id профиля.
        val nameCounts = accounts.groupingBy { it.title.lowercase() }.eachCount()
        fun titleOf(a: ConnectedAccount): String =
            if ((nameCounts[a.title.lowercase()] ?: 0) > 1) "${a.title} · ${a.profileId.takeLast(4)}"
            else a.title

        val result = mutableListOf<Item>()
        for (choice in state.choices(agentId)) when (choice) {
            is ConnectedAccounts.Choice.Group -> result += Item(
                choice = choice,
                title = "Любой с запасом лимита",
                line = "Переключается по лимиту между аккаунтами подписки",
            )
            ConnectedAccounts.Choice.Native -> {
                // Если выбран сам совпавший аккаунт, строка встроенного входа несёт его выбор.
                val selected = native?.choice?.takeIf { it == current } ?: ConnectedAccounts.Choice.Native
                val nativeUsed = nativeUsage ?: native?.let { usage[it.key] }
                // The native key is checked first, then the matched account's key. Only signedIn
                // == false means a sign-in is needed; null means unknown.
                val problem = problems[ConnectedAccounts.choiceKey(ConnectedAccounts.Choice.Native)]
                    ?: native?.let { problems[ConnectedAccounts.choiceKey(it.choice)] }
                    ?: Problem.NeedsSignIn.takeIf { login?.signedIn == false }
                result += Item(
                    choice = selected,
                    title = native?.let(::titleOf) ?: login?.account ?: "Вход на компьютере",
                    line = line(
                        listOfNotNull(
                            planTitle(nativeUsed?.plan) ?: native?.let(::kindOf),
                            "вход этого компьютера",
                        ),
                        nativeUsed, problem, now,
                    ),
                    problem = problem,
                    computer = true,
                )
            }
            is ConnectedAccounts.Choice.Profile ->
                state.find(choice.service.id, choice.profileId)
                    // Аккаунт встроенного входа уже показан его строкой.
                    ?.takeIf { it != native }
                    ?.let { a ->
                        val problem = problems[ConnectedAccounts.choiceKey(choice)]
                        result += Item(
                            choice = choice, title = titleOf(a),
                            line = line(listOfNotNull(a.email?.takeIf { a.label != null }, planTitle(usage[a.key]?.plan) ?: kindOf(a)), usage[a.key], problem, now),
                            problem = problem,
                        )
                    }
        }
        // Аккаунты, которым нужен повторный вход, добавляются с предложением войти.
        val idle = accounts.filter { it.needsSignIn && it != native }
        for (a in idle) result += Item(
            choice = a.choice,
            title = titleOf(a),
            line = line(listOfNotNull(a.email?.takeIf { a.label != null }, kindOf(a)), null, Problem.NeedsSignIn, now),
            problem = Problem.NeedsSignIn,
            signIn = a,
        )
        return result
    }

    /**
     * Совпадает ли аккаунт подписки со встроенным входом: по e-mail, которым
     * назвался вход, или по общей подписи аккаунта.
     */
    fun sameAccount(
        a: ConnectedAccount,
        its: Set<String>,
        login: NativeLogin?,
        nativeSubjects: Set<String>,
    ): Boolean {
        if (!a.service.subscription) return false
        // The e-mail check runs only if the login name contains '@'. Both sides are trimmed and
        // lowercased.
        if (login?.account?.trim()?.lowercase()?.takeIf { it.contains('@') }
                ?.let { a.email?.trim()?.lowercase() == it } == true) return true
        return its.isNotEmpty() && its.any(nativeSubjects::contains)
    }

    /**
     * Подписи аккаунтов из снимков сессий агента по ключам выбора. Сессии
     * встроенного входа учитываются только с этого компьютера.
     */
    fun subjectsOf(
        sessions: Collection<SessionInfo>,
        state: ConnectedAccounts.State,
        agentId: String,
        machineId: String?,
        usageOf: (SessionInfo) -> ProviderUsage?,
    ): Map<String, Set<String>> {
        val found = HashMap<String, MutableSet<String>>()
        for (s in sessions) {
            if (s.agent?.id != agentId) continue
            val subject = usageOf(s)?.accountSubjectId ?: continue
            // The key falls back from the resolved account to the session's own choice, and then
            // to Native.
            val key = ConnectedAccounts.accountOfSession(state, s.metadata)?.choice
                ?: ConnectedAccounts.choiceOfSession(s.metadata)
                ?: ConnectedAccounts.Choice.Native
            // Native sessions from other machines are skipped. With a null machineId, only
            // sessions without a machine id count.
            if (key == ConnectedAccounts.Choice.Native && s.machineId != machineId) continue
            found.getOrPut(ConnectedAccounts.choiceKey(key)) { HashSet() }.add(subject)
        }
        return found
    }

    /**
     * Проблемы аккаунтов по сессиям агента, по ключам выбора. Сессии встроенного
     * входа учитываются только с этого компьютера.
     */
    fun problemsOf(
        sessions: Collection<SessionInfo>,
        state: ConnectedAccounts.State,
        agentId: String,
        machineId: String?,
    ): Map<String, Problem> {
        // Побеждает самое свежее событие по ключу.
        val newest = HashMap<String, Pair<Long, Problem>>()
        sessions.forEach { s ->
            if (s.agent?.id != agentId) return@forEach
            val issue = s.currentRuntimeIssue ?: return@forEach
            val p = problemOf(
                source = issue["source"].str,
                code = issue["code"].str,
                text = issue["sanitizedPreview"].str,
            ) ?: return@forEach
            val key = ConnectedAccounts.accountOfSession(state, s.metadata)?.choice
                ?: ConnectedAccounts.choiceOfSession(s.metadata)
                ?: ConnectedAccounts.Choice.Native
            if (key == ConnectedAccounts.Choice.Native && s.machineId != machineId) return@forEach
            val k = ConnectedAccounts.choiceKey(key)
            val at = issue["occurredAt"].long ?: 0L
            // The newest event per key wins, and a tie keeps the one seen first. A missing
            // occurredAt counts as 0, and the Long.MIN_VALUE start means even such an event is
            // recorded when it is the only one for its key.
            if ((newest[k]?.first ?: Long.MIN_VALUE) < at) newest[k] = at to p
        }
        return newest.mapValues { it.value.second }
    }

    /**
     * Проблема аккаунта по коду и тексту события. События не из
     * [PROVIDER_SOURCES] не разбираются.
     */
    fun problemOf(source: String?, code: String?, text: String?): Problem? {
        // A null source is not filtered out; its code and text are still parsed.
        if (source != null && source !in PROVIDER_SOURCES) return null
        val hay = listOfNotNull(code, text).joinToString(" ").lowercase()
        // Branch order decides when text matches several groups: NoCredits beats Blocked, and
        // Blocked beats NeedsSignIn.
        return when {
            "credit balance is too low" in hay ||
                "credit_balance_too_low" in hay ||
                "insufficient_quota" in hay ||
                "billing_hard_limit_reached" in hay -> Problem.NoCredits

            "pending verification" in hay ||
                "verification portal" in hay ||
                "organization has been disabled" in hay ||
                "organization is disabled" in hay ||
                "account has been disabled" in hay ||
                "account_deactivated" in hay ||
                "has been suspended" in hay -> Problem.Blocked

            "invalid x-api-key" in hay ||
                "invalid_api_key" in hay ||
                "oauth token has expired" in hay ||
                "please run /login" in hay ||
                // «401» и «expired» считаются только для ошибки авторизации.
                (source == "auth_error" &&
                    ("401" in hay || "expired" in hay)) -> Problem.NeedsSignIn

            else -> null
        }
    }

    /** Встроенный вход: имя аккаунта и признак входа, если они известны. */
    data class NativeLogin(val account: String?, val signedIn: Boolean?)

    data class Item(
        val choice: ConnectedAccounts.Choice,
        val title: String,
        val line: String?,
        val problem: Problem? = null,
        val signIn: ConnectedAccount? = null,
        // Вариант встроенного входа этого компьютера.
        val computer: Boolean = false,
    )
}
