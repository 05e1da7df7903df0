package com.zenmerex.app.core.phone

/**
 * Pure rendering of a [PhoneActions] request's lifecycle as a small card (title, subtitle and up to two buttons).
 */
object PhoneActionCards {

    enum class Kind {
        /** The request isn't in an assistant chat, where phone actions run. */
        NotAllowed,

        /** Awaiting the user's tap on the host. */
        Offered,

        /** The host is working on this request. */
        Doing,

        /** Not the host: waits for the phone. */
        Waiting,

        /**
         * This device ran the action and it was confirmed.
         */
        Done,

        /** This device acted but couldn't confirm the outcome. */
        Unconfirmed,

        /** Another device acted. */
        DoneElsewhere,

        Opened,
        Declined,
        Failed,
        Cancelled,
        /**
         * Nothing ran before the request's deadline.
         */
        Expired
    }

    data class Card(
        val kind: Kind,
        val title: String,
        val subtitle: String?,
        val primary: String?,
        val secondary: String?,
        /** The undo the primary button triggers, if any. */
        val undo: PhoneUndo? = null
    )

    /** First letter uppercase ("убрал" → "Убрал") so the card reads as a heading. */
    private fun cap(s: String) = s.replaceFirstChar { it.uppercase() }

    /**
     * The card for a request given this device's [local] record and the reported [result] (both null → pending).
     */
    fun card(r: PhoneActions.Request, now: Long, assistantChat: Boolean, host: Boolean,
             local: PhoneLocal?, result: PhoneActions.Result?, deviceId: String?,
             note: PhoneNote? = null, label: String? = null
    ): Card {
        // Label precedence: this device's record, then the reported result, then the caller's
        // label.
        val body = PhoneActions.summary(r.action, label = local?.label ?: result?.label ?: label)
        if (!assistantChat) return Card(Kind.NotAllowed, cap(body),
            "Просьбы к телефону выполняют только ассистенты", null, null)

        // False with no result, no device id on the result, or a null deviceId.
        val resultIsHere = result?.deviceId?.let { it == deviceId } ?: false
        // This device ran (it holds the record) OR the result came from this device's id.
        val runHere = local != null || resultIsHere
        // Each field comes from the local record when there is one, otherwise from the result.
        val status = local?.status ?: result?.status
        val detail = local?.detail ?: result?.detail
        // Without a record or a result the action counts as confirmed.
        val confirmed = local?.confirmed ?: result?.confirmed ?: true

        // A null status means nothing has run yet, so the card shows a pending state.
        return when (status) {
            PhoneActions.Status.Cancelled -> Card(Kind.Cancelled, cap(body),
                "Отменено" + (detail?.let { " · $it" } ?: ""), null, null)
            PhoneActions.Status.Opened -> Card(Kind.Opened, cap(body),
                if (runHere) detail ?: "Открыто — закончите там" else "Открыто на «${result?.device ?: "другом устройстве"}»",
                null, null)
            PhoneActions.Status.Declined -> Card(Kind.Declined, cap(body),
                "Не стали", null, null)
            PhoneActions.Status.Failed -> Card(Kind.Failed, cap(body),
                "Не получилось" + (detail?.let { ": $it" } ?: ""), null, null)
            PhoneActions.Status.Done -> when {
                runHere && !confirmed -> {
                    // The Cancel undo isn't offered on an unconfirmed card.
                    val undo = local?.undo?.takeIf { it != PhoneUndo.Cancel }
                    Card(Kind.Unconfirmed, cap(body),
                        detail ?: "Не удалось проверить — посмотрите в «Часах»", undoLabel(undo), null, undo)
                }
                runHere -> {
                    // The undo is offered only until the record's deadline, if it has one.
                    val until = local?.until
                    // The deadline is exclusive. With until = 1000 the undo shows at now = 999 and
                    // is gone at 1000.
                    val undo = local?.undo?.takeIf { until == null || now < until }
                    // Opening an app or settings page reads as "opened", not "done".
                    val opened = r.action is PhoneActions.Action.OpenApp || r.action is PhoneActions.Action.Settings
                    Card(Kind.Done, (if (opened) "Открыто: " else "Готово: ") + body, detail, undoLabel(undo), null, undo)
                }
                else -> {
                    // Reached only without a local record, so the status came from the result.
                    val device = result?.device ?: "другом устройстве"
                    Card(Kind.DoneElsewhere, cap(body),
                        if (confirmed) "Сделано на «$device»" else "На «$device» не удалось проверить — посмотрите там",
                        null, null)
                }
            }
            // A host already working shows Doing even past the deadline, and expiry wins over
            // Waiting and Offered.
            null -> when {
                host && note?.doing == true -> Card(Kind.Doing, cap(body), "Выполняется…", null, null)
                now >= r.deadline -> Card(Kind.Expired, cap(body), "Просьба устарела", null, null)
                !host -> Card(Kind.Waiting, cap(body),
                    "Ждёт телефона" + (r.reason?.let { " · $it" } ?: ""), null, null)
                else -> Card(Kind.Offered, cap(body),
                    listOfNotNull(r.reason, note?.why).joinToString(" · ").takeIf { it.isNotEmpty() },
                    PhoneActions.verb(r.action), "Не надо")
            }
        }
    }

    /**
     * A null label leaves the primary button empty.
     */
    private fun undoLabel(undo: PhoneUndo?): String? = when (undo) {
        PhoneUndo.Cancel -> "Отменить"
        PhoneUndo.OpenAlarms -> "Открыть «Часы»"
        PhoneUndo.OpenTimers -> "Открыть таймеры"
        null -> null
    }
}
