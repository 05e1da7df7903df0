package com.zenmerex.app.core.sync

/**
 * The reasons a download can fail, and how each one is worded.
 */
object FailureCauses {

    /**
     * One reason a download can fail, with the [code] it is reported by.
     */
    enum class Cause(val code: String) {
        DiskFull("disk-full"),
        NetworkUnreachable("network-unreachable"),
        UnavailableInRegion("unavailable-in-region"),
        CertificateUntrusted("certificate-untrusted"),
        AccessDenied("access-denied"),
        Blocked("blocked"),
        FileMissing("file-missing"),
        CpuUnsupported("cpu-unsupported"),
        /** Its text also suggests signing in through the browser. */
        DeviceCodeDisabled("device-code-disabled"),
    }

    /**
     * Reads a cause out of [code], ignoring an `install-` prefix; `no_space` is read as
     * [Cause.DiskFull].
     *
     * @return the cause, or `null` for a missing or unknown code.
     */
    fun of(code: String?): Cause? {
        code ?: return null
        // Only one leading "install-" is removed, so "install-disk-full" and "disk-full" both give
        // DiskFull.
        val known = code.removePrefix("install-")
        // This alias is checked after the prefix is stripped, so "install-no_space" is also read
        // as DiskFull.
        if (known == "no_space") return Cause.DiskFull
        // The match is exact and case-sensitive. Any other string gives null, as a null code does.
        return Cause.entries.firstOrNull { it.code == known }
    }

    /** Each cause comes in two pieces: the reason and what to try. */
    private class Words(val reason: String, val advice: String?)

    /**
     * The when is exhaustive over Cause, so a new cause will not compile until it gets a branch
     * here.
     */
    private fun words(
        cause: Cause,
        title: String,
        host: String?,
        detail: String?,
    ): Words = when (cause) {
        Cause.DiskFull -> Words(
            reason = "на диске компьютера не хватает места${if (detail != null) ": $detail" else ""}",
            advice = "Освободите место",
        )

        /**
         * When no host is given, the title is named instead.
         */
        Cause.NetworkUnreachable -> Words(
            reason = "сервер ${host ?: title} недоступен из сети этого компьютера",
            advice = "Проверьте подключение к интернету",
        )

        Cause.UnavailableInRegion -> Words(
            reason = "$title недоступен из сети этого компьютера",
            advice = "Подключите компьютер к сети, где $title доступен,",
        )

        Cause.CertificateUntrusted -> Words(
            reason = "компьютер не доверяет сертификату сервера ${host ?: title}: " +
                "его подменяет защитная программа, которая проверяет защищённые соединения, " +
                "или сеть",
            advice = "Добавьте ZenmeRex в исключения проверки соединений защитной программы " +
                "или спросите того, кто настраивал сеть,",
        )

        Cause.AccessDenied -> Words(
            reason = "система не дала доступ к файлам $title",
            advice = "Закройте программы, которые могут их держать,",
        )

        Cause.Blocked -> Words(
            reason = "запуск $title запрещён политикой компьютера или защитной программой",
            advice = "Разрешите его в защитной программе или спросите администратора компьютера",
        )

        Cause.FileMissing -> Words(
            reason = "файл $title пропал — его могла удалить защитная программа",
            advice = "Добавьте папку ZenmeRex в её исключения",
        )

        Cause.CpuUnsupported -> Words(
            reason = "процессор этого компьютера не поддерживает $title: " +
                "в нём нет нужных инструкций",
            advice = null,
        )

        Cause.DeviceCodeDisabled -> Words(
            reason = "вход по коду устройства выключен в вашем аккаунте ChatGPT",
            advice = "В ChatGPT откройте «Настройки», раздел «Безопасность», включите " +
                "вход по коду устройства для Codex",
        )
    }

    /** The bare reason for [cause], without capitalisation, period or advice. */
    fun reason(
        cause: Cause,
        title: String,
        host: String? = null,
        detail: String? = null,
    ): String = words(cause, title, host, detail).reason

    /**
     * A sentence for a reported cause.
     *
     * @param title the name of the thing that failed.
     * @param retry the closing advice appended after the cause's own advice.
     * @param host the server to name instead of [title], for causes that can name one.
     */
    fun text(
        cause: Cause,
        title: String,
        retry: String = "попробуйте снова",
        host: String? = null,
        detail: String? = null,
    ): String {
        val words = words(cause, title, host, detail)
        val reason = words.reason.replaceFirstChar { it.uppercase() } + "."
        val advice = words.advice
            ?: return "$reason На этом компьютере $title не запустится."
        if (cause == Cause.DeviceCodeDisabled) {
            // Only this cause adds a second sentence offering browser sign-in.
            return "$reason $advice и $retry. Или войдите через браузер на этом компьютере."
        }
        // Some advice ends in a comma so it reads as a list before " и $retry". For example,
        // DiskFull with detail "2 GB" gives "На диске компьютера не хватает места: 2 GB.
        // Освободите место и попробуйте снова."
        return "$reason $advice и $retry."
    }

    /**
     * A sentence for a reported code, or `null` when the code is missing or unknown.
     */
    fun text(
        code: String?,
        title: String,
        retry: String = "попробуйте снова",
        host: String? = null,
        detail: String? = null,
    ): String? = of(code)?.let { text(it, title, retry, host, detail) }
}
