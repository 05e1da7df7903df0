package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.settings.AccountPins
import kotlin.text.Regex

/**
 * Тексты инструкций ассистентов, метки обновлений, таблица транслитерации и пины настроек.
 */
object Assistants {
    const val SETTINGS_KEY = "homeagentAssistantsV1"
    /**
     * Passes the literal "pinned", the same string as PINNED, so changing one does not change the
     * other.
     */
    private val pins = AccountPins("pinned", SETTINGS_KEY)
    const val ROOT = "ZenmeRex/assistants"

    const val CHARACTER_RUNNER_BUILD = 29

    const val WORK_FOLDER_CLI_BUILD = 40

    const val WORK_FOLDER_NODE_BUILD = 59

    const val PINNED = "pinned"
    const val META_KEY = "homeagentAssistantV1"
    const val ANSWER_FOR_OWNER = "answerForOwner"
    const val SERVICE_LINK_DONE = "serviceLinkDone"
    const val AGENTS_SECTION_DONE = "agentsSectionDone"
    private const val NAME_ROLE_DONE = "nameRoleSplitDone"
    private const val CORE_SECTION_DONE = "coreSectionDone"
    const val AGENTS_HEADING = "## Агенты и поручения"
    private const val AGENTS_POINTER_MARK = "Этот файл — только указатель"
    const val ACTION_TOOLS_DONE = "actionToolsDone"
    const val WORK_FOLDER_DONE = "workFolderDone"
    const val CORE_REWORK_DONE = "coreReworkDone"
    const val WORK_RULES_HEADING = "## Рабочие правила ZenmeRex"

    const val TRUST_ALL = "trustAll"
    const val WORK_FOLDER_BULLET = "- Папка агента: дай папку проекта (`path`) или не указывай `path` — ZenmeRex сам создаст агенту папку `ZenmeRex/work/<задача>`, названную по поручению. Свою папку и папки внутри неё агентам не давай: агент там станет вторым ассистентом, и ZenmeRex такой путь отклонит."
    const val MEMORY_V2_BULLET = "- Если в начале разговора блок памяти говорит «Память 2.0», твоя память — папка `memory-v2/` и инструменты памяти (`memory_search`, `memory_get_window`, `memory_write`, `memory_note_create`): всё ниже про `memory/` тогда делается ими."
    private const val MEMORY_INDEX_LINE = "- В начале каждого разговора прочитай `memory/INDEX.md`, а нужные записи — целиком."
    private const val OLD_MEMORY_REFRESH_LINE = "  разговор может продолжиться в свежем контексте, где из прошлого будут только ядро, этот файл и последние реплики."
    /**
     * Differs from OLD_MEMORY_REFRESH_LINE only in naming the character instead of the core; both
     * begin with two spaces as continuation lines.
     */
    private const val MEMORY_REFRESH_LINE = "  разговор может продолжиться в свежем контексте, где из прошлого будут только твой характер, этот файл и последние реплики."
    /**
     * trimMargin drops the blank first line and everything up to each `|`, so the continuation
     * lines keep the two spaces after the bar and read as an indented continuation of the `- `
     * bullet.
     */
    private val AGENTS_TOOLS_BULLET = """
        |- Работу другим агентам поручай действиями ZenmeRex через инструмент `action_execute` (MCP-сервер `happier`):
        |  `session.spawn_new` — новый видимый чат в «Работе», `session.message.send` — написать агенту или в другой чат; нужное
        |  действие и его поля ищи через `action_spec_search` и `action_spec_get`. Статус и переписку агента смотри его
        |  инструментами, поручения — инструментами поручений, `schedule_message` — отложенное сообщение самой себе или ему.""".trimMargin()

    /**
     * Same layout as AGENTS_TOOLS_BULLET, but the tools are named with underscores
     * (`session_spawn_new`), whereas AGENTS_TOOLS_BULLET names dotted actions run through
     * `action_execute`.
     */
    private val OLD_AGENTS_TOOLS_BULLET = """
        |- Работу другим агентам поручай инструментами ZenmeRex (MCP-сервер `happier`): `session_spawn_new` — новый видимый чат
        |  в «Работе», `session_message_send` — написать агенту, статус и переписку агента — его инструментами, поручения —
        |  инструментами поручений, `schedule_message` — отложенное сообщение самой себе или ему.""".trimMargin()

    private const val OLD_LINK_SPAWN_LINE = "  `session_spawn_new`; нет его (на машине старая версия) — подпишись `session_notify_when_idle`. Не проси агента писать"
    /**
     * Differs from OLD_LINK_SPAWN_LINE only in `session.spawn_new` versus `session_spawn_new`; the
     * two leading spaces make it a continuation line.
     */
    private const val LINK_SPAWN_LINE = "  `session.spawn_new`; нет его (на машине старая версия) — подпишись `session_notify_when_idle`. Не проси агента писать"

    const val CORE_HEADING = "## Ядро"
    const val TASK_ONLY_DONE = "taskOnlyDone"

    private const val BLANK_CHARACTER = "Помогаешь думать, планировать, вспоминать и доводить дела до конца. Говоришь живо и тепло: зовёшь человека по имени, радуешься вместе с ним, шутишь к месту и ставишь смайлики 🙂"

    const val TASK_ONLY_BULLET = "- В поручении агенту — только задача, факты, ограничения и формат отчёта. Без имени человека, своего имени и роли, времени суток и того, где человек и чем занят. Другим ассистентам пиши как обычно, с контекстом."

    private const val LIMITS_BULLET =
        "- Перед поручением проверь лимиты (`usage_limits_get`) и выбери машину, агента и уровень мышления по остатку."

    /** Окончание имени проекта рабочей папки группы: `-places-…-group-…-work` (с `task-` или без). */
    private val PLACE_PROJECT = Regex("-places-.+-(task-)?group-[A-Za-z0-9_-]+-work$")

    /** Транслитерация строчных русских букв в латиницу. */
    private val TRANSLIT: Map<Char, String> = mapOf(
        'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d",
        'е' to "e", 'ё' to "e", 'ж' to "zh", 'з' to "z", 'и' to "i",
        'й' to "y", 'к' to "k", 'л' to "l", 'м' to "m", 'н' to "n",
        'о' to "o", 'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t",
        'у' to "u", 'ф' to "f", 'х' to "h", 'ц' to "ts", 'ч' to "ch",
        'ш' to "sh", 'щ' to "sch", 'ъ' to "", 'ы' to "y", 'ь' to "",
        'э' to "e", 'ю' to "yu", 'я' to "ya"
    )
}
