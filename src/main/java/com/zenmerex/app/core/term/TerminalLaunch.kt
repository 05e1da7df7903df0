package com.zenmerex.app.core.term

import com.zenmerex.app.core.sync.AgentTools

/**
 * Что запустить в экране терминала: обычную оболочку или «вход в агент»
 * (оболочка с подставленной командой, например `claude auth login --claudeai`).
 */
data class TerminalLaunch(
    val machineId: String,
    val key: String,
    val title: String,
    val command: String? = null,
    val hint: String? = null,
) {
    /** Id агента, если это вход в агент; обычная оболочка — `null`. */
    val signInAgent: String? get() = key.takeIf { it.startsWith(SIGN_IN) }?.removePrefix(SIGN_IN)

    companion object {
        private const val SIGN_IN = "zenmerex:sign-in:"

        // This key lacks the SIGN_IN prefix, so signInAgent is null for a plain shell.
        fun shell(machineId: String): TerminalLaunch =
            TerminalLaunch(machineId, key = "zenmerex:shell", title = "Терминал")

        /**
         * Команда входа и подсказка для агента [agentId]. Для известных агентов
         * команда задана явно; для остальных берётся команда инструмента без
         * ` --version`. `null`, если агент неизвестен или у него нет команды.
         */
        fun signIn(machineId: String, agentId: String, agentTitle: String, windows: Boolean): TerminalLaunch? {
            // On Windows the cmd form writes "true&&" with no space, because cmd's set would
            // otherwise keep the trailing space in the variable's value. The listed agents always
            // yield a launch; only the else branch can return null.
            val (command, hint) = when (agentId) {
                "claude" -> "claude auth login --claudeai" to
                    "Откройте ссылку, войдите в Claude и вставьте сюда код со страницы — кнопка «Вставить»."
                "gemini" -> (if (windows) "set NO_BROWSER=true&& gemini --skip-trust"
                    else "NO_BROWSER=true gemini --skip-trust") to
                    "Выберите «Sign in with Google», откройте ссылку и вставьте сюда код со страницы."
                "opencode" -> "opencode auth login" to
                    "Выберите сервис стрелками и Enter, дальше — по подсказкам."
                "kimi" -> "kimi login" to
                    "Откройте ссылку и подтвердите вход — Kimi войдёт сам."
                // Qwen запускается без аргументов и сам начинает вход.
                "qwen" -> "qwen" to
                    "Qwen Code сам начнёт вход в подписку Qwen: откройте ссылку и войдите на chat.qwen.ai. Чтобы работать по ключу API, нажмите Esc и введите /auth."
                // Codex входит по коду устройства, который вводят на странице.
                "codex" -> "codex login --device-auth" to
                    "Откройте ссылку и введите на странице код из терминала — Codex войдёт сам."
                else -> {
                    // Остальные: запускаем сам инструмент, он попросит войти.
                    val tool = AgentTools.all.firstOrNull { it.id == agentId } ?: return null
                    // removeSuffix strips only an exact trailing " --version"; any other
                    // versionCommand is used unchanged as the sign-in command. A tool without a
                    // versionCommand gets no launch.
                    val base = tool.versionCommand?.removeSuffix(" --version") ?: return null
                    base to "Программа сама попросит войти — следуйте её подсказкам; ссылку откройте здесь или на телефоне."
                }
            }
            // The key is SIGN_IN plus agentId, so signInAgent recovers exactly agentId.
            return TerminalLaunch(
                machineId,
                key = SIGN_IN + agentId,
                title = "Вход в $agentTitle",
                command = command,
                hint = hint,
            )
        }
    }
}
