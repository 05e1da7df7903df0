package com.zenmerex.app.ui.workspace

import com.zenmerex.app.core.sync.HappierClient

/** Результат запуска команды: ответ раннера или текст ошибки. */
internal data class ShellRun(
    val command: String,
    val result: HappierClient.ShellResult?,
    val error: String?,
)
