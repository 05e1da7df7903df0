package com.zenmerex.app.core.update

/**
 * One answer to "what is the app doing about updating the computer, what does
 * it offer now, and what should the button say" —
 * [phase][NodeUpdateState.phase] combined with the version list, the held offer
 * and the freshness of the check.
 */
object NodeUpdateView {
    /**
     * A click on the update or revert button: when it happened, an optional
     * text to show once it was not taken up, and whether it asked to go back.
     */
    data class Asked(val at: Long, val why: String? = null, val back: Boolean = false)

    /** What the button under the status line offers. */
    enum class Action { None, Now, ConfirmNow, Retry, SwitchNow, TryAgain }

    data class Model(
        /** The status line. */
        val status: String,
        /** The newer version on offer, or null when the installed one is up to date. */
        val offered: String?,
        val action: Action,
        /** Percent done, only while downloading or installing. */
        val progress: Int? = null,
        /** Names of the computers still answering; not empty only while waiting. */
        val answering: List<String> = emptyList(),
        /** The previous version that can be returned to, or null. */
        val back: String? = null,
        /** Whether what is shown is a revert of a fresh update. */
        val goingBack: Boolean = false,
    )

    /** How long a click may go untaken before the button offers to retry. */
    const val NOT_TAKEN_MS = 30_000L
    const val TRY_AGAIN = "Попробовать ещё раз"
    const val BACK = "Вернуть прежнюю версию"
    const val NOT_TAKEN =
        "ZenmeRex на компьютере пока не взялся за обновление — нажмите «Повторить». Если не поможет, перезапустите компьютер"
    const val NOT_TAKEN_BACK =
        "ZenmeRex на компьютере пока не взялся за возврат прежней версии — нажмите «Повторить». Если не поможет, перезапустите приложение."

    /** Joins up to three names and counts the rest. */
    fun whose(names: List<String>): String =
        if (names.size <= 3) names.joinToString(", ")
        else names.take(3).joinToString(", ") + " и ещё ${names.size - 3}"

    const val BACK_NOW = "Прервать и вернуть"

    /**
     * [back] tells what runs now: null says only that the previous version
     * works, an empty string that there was nothing to return to, a version
     * names the one that works.
     */
    fun heldText(version: String, network: Boolean, back: String? = null): String {
        val end = when {
            back == null -> " Работает прежняя."
            back.isEmpty() -> " Вернуть было нечего."
            else -> " Работает прежняя, $back."
        }
        return if (network)
            "Новая версия $version не вышла на связь: у компьютера не было связи с сервером." +
                end + " Когда связь наладится, нажмите «Попробовать ещё раз». Через час её снова поставит и обычное «Обновить»."
        else
            "Новая версия $version не вышла на связь на этом компьютере." +
                end + " Можно нажать «Попробовать ещё раз»."
    }

    /** Confirmation text for going back to [version]. */
    fun backQuestion(version: String, computer: String? = null): String {
        val who = if (computer == null) "этом компьютере" else "компьютере «$computer»"
        return "ZenmeRex на $who вернётся на версию $version — " +
            "ту, что работала до последнего обновления. Чаты перезапустятся; " +
            "если агенты сейчас отвечают, он подождёт их. Новую версию потом " +
            "вернёт «Обновить»."
    }

    /**
     * [names] maps a computer's address to its human name (null: unknown —
     * such addresses are skipped).
     */
    fun of(
        state: NodeUpdateState,
        installed: String,
        channel: String? = null,
        withApp: Boolean = false,
        asked: Asked? = null,
        now: Long = 0,
        names: (String) -> String? = { null },
    ): Model {
        // Addresses without a known name are skipped, and duplicate names collapse, so two
        // addresses sharing a name are listed once.
        val answering = if (state.phase == "waiting")
            state.waitingFor.mapNotNull(names).distinct() else emptyList()

        // The newer of the latest and the channel's version, offered only
        // when it is newer than the installed one.
        val offered = listOfNotNull(state.latest, channel)
            .reduceOrNull { a, b -> if (NodeModules.nodeNewer(a, b)) b else a }
            ?.takeIf { NodeModules.nodeNewer(installed, it) }
        // A click counts only while nothing else is happening and there is
        // something to do: a newer version or a revert.
        val clicked = asked?.takeIf {
            // The click is dropped as soon as the phase leaves idle or a trial starts, so the real
            // progress replaces "Начинаю…" without the click being cleared.
            state.phase == "idle" && !state.trying &&
                (offered != null || it.back)
        }
        // A held version matters only while idle and only for the version on offer.
        val held = state.held.takeIf { it == offered && state.phase == "idle" && !state.trying }
        // A click stays alive for NOT_TAKEN_MS after it was made. With a click at 1000 it is alive
        // until now 30999; at 31000 it is no longer alive, and the status and button turn to the
        // retry form.
        val alive = clicked != null && now - clicked.at < NOT_TAKEN_MS

        val status: String = when {
            // A stale click outranks every phase. That is possible only because a click survives
            // only while idle.
            clicked != null && !alive -> clicked.why
                ?: if (clicked.back)
                    "ZenmeRex на компьютере пока не взялся за возврат прежней версии — нажмите «Повторить». Если не поможет, перезапустите приложение."
                else
                    "ZenmeRex на компьютере пока не взялся за обновление — нажмите «Повторить». Если не поможет, перезапустите компьютер"
            clicked != null && clicked.back -> "Возвращаю прежнюю версию…"
            clicked != null -> "Начинаю обновление…"
            state.phase == "trying" ->
                state.message ?: "Проверяю новую версию"
            state.phase == "waiting-modules" ->
                state.message ?: "Обновится, когда закончится загрузка"
            state.phase == "waiting" -> when {
                state.goingBack -> (state.message
                    ?: "ZenmeRex вернётся на прежнюю версию, когда агенты освободятся") +
                    (if (answering.isNotEmpty()) " (отвечают: ${whose(answering)})" else "")
                // With no latest version, orEmpty leaves a double space in "версия  готова". The
                // replace collapses it to one.
                answering.isNotEmpty() ->
                    ("Новая версия ${state.latest.orEmpty()} готова — обновится, когда " +
                        "закончат отвечать: ${whose(answering)}").replace("  ", " ")
                else -> state.message ?: "ZenmeRex готов к обновлению"
            }
            state.phase == "checking" -> "Проверяю обновления…"
            state.phase == "waiting-link" ->
                state.message ?:
                    "Новая версия готова — переключится, когда ZenmeRex на компьютере будет на связи"
            state.phase == "downloading" ||
                state.phase == "installing" ->
                (state.message ?: (if (state.phase == "installing")
                    "Распаковываю" else "Скачиваю")) +
                    (state.progress?.let { " · $it%" } ?: "")
            // A held version is explained before the plain message.
            held != null -> heldText(held, state.heldForNetwork)
            // The last message, unless it reports a finished update while a
            // newer version is already on offer.
            state.message != null && !(offered != null &&
                state.message.startsWith("ZenmeRex обновлён")) -> state.message
            offered != null && withApp -> "Обновится вместе с приложением"
            offered != null -> "Обновится, когда вы нажмёте «Обновить»"
            // "Never checked" is shown only when there is neither a check time nor a channel
            // version.
            state.checkedAt == null && channel == null -> "Ещё не проверялось"
            else -> "Последняя версия"
        }

        // The order matters. A revert waiting for agents always asks for confirmation, even when a
        // revert click is pending.
        val action = when {
            state.goingBack && state.phase == "waiting" ->
                Action.ConfirmNow
            // A revert click gets its own button even when no newer version is offered: none while
            // alive, Retry once stale.
            clicked != null && clicked.back ->
                if (alive) Action.None else Action.Retry
            // While a new version is being tried, nothing is offered.
            offered != null && !state.trying -> when {
                clicked != null -> if (alive) Action.None else Action.Retry
                held != null -> Action.TryAgain
                state.phase == "waiting" -> Action.ConfirmNow
                state.phase == "waiting-link" -> Action.SwitchNow
                // Downloading, installing, checking and waiting-modules show no button, since the
                // update is already under way.
                state.phase != "idle" -> Action.None
                // When the update comes with the app, there is nothing to press.
                withApp -> Action.None
                // A failed earlier attempt turns the plain button into Retry.
                state.failed -> Action.Retry
                else -> Action.Now
            }
            else -> Action.None
        }

        // The previous version is offered only while idle and no click is pending.
        val back = state.previous?.takeIf {
            // A previous version equal to the installed one is not offered, since there is nothing
            // to return to.
            it != installed && state.phase == "idle" &&
                !state.trying && clicked == null
        }
        // Progress is reported only while downloading or installing, matching the percent in the
        // status. goingBack is also set while a revert click is pending.
        return Model(status, offered, action,
            progress = state.progress.takeIf { state.phase == "downloading" ||
                state.phase == "installing" },
            answering = answering, back = back,
            goingBack = state.goingBack || (clicked?.back == true))
    }
}
