package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.assistants.AssistantSandbox

/**
 * One problem the rights panel reports: the cage not starting, a module,
 * folder or file the computer could not open, or another computer warning.
 * The calm [title] and [reason] sit above the original [raw] line.
 */
data class RightsIssue(
    val title: String,
    val reason: String,
    val raw: String,
    val where: String?,
    val kind: Kind,
) {
    enum class Kind { Cage, Module, Folder, File, Computer }

    /** A cage problem that filling in the model can fix. */
    val needsModel: Boolean get() = kind == Kind.Cage && modelReasons.any { raw.startsWith(it) }

    /** A module that needs the owner to sign in on the assistant computer. */
    val needsLogin: Boolean get() = kind == Kind.Module && (raw.contains("OAuth") || raw.contains("mcp login"))

    companion object {
        /** Prefixes of cage reasons that point at a missing provider or model. */
        private val modelReasons = listOf(
            "provider ",
            "nothing is chosen for OpenCode",
            "a Claude subscription",
            "an API key",
            "OpenCode in ",
        )

        // "<kind> «<place>» (<file>): <detail>", matched as a whole line,
        // so a line that merely mentions modules stays a computer note.
        private val note = Regex("^(Модуль|Папка|Файл) «(.+)» (?:не дошёл до клетки |клетке не открыта )?\\(([^)]*)\\): (.+)$")

        /**
         * Pulls the cage, module, folder, file and computer problems out of a
         * sandbox status. A missing status gives an empty list.
         */
        fun from(status: AssistantSandbox.Status?): List<RightsIssue> {
            if (status == null) return emptyList()
            val out = mutableListOf<RightsIssue>()

            // The cage comes first. "self-test not run yet" is not a
            // problem, so it is left out.
            listOfNotNull(status.unavailable, status.reason)
                .distinct()
                .filterNot { it == "self-test not run yet" }
                .forEach { line ->
                val text = AssistantSandbox.reasonText(line)
                // The translated reason is used only when reasonText changed the line; an
                // unchanged line means no wording exists, so a generic sentence is shown.
                out += RightsIssue(
                    title = "Клетка",
                    reason = text.takeIf { it != line } ?: "На компьютере клетка пока не запускается.",
                    raw = line,
                    where = null,
                    kind = Kind.Cage,
                )
            }

            // Each warning becomes exactly one issue: a computer note when it does not match the
            // whole-line pattern, otherwise a module, folder or file issue.
            for (w in status.warnings) {
                val m = note.matchEntire(w)
                if (m == null) {
                    // Same rule as for the cage: an unchanged line gets the generic text.
                    val text = AssistantSandbox.warningText(w).takeUnless { it == w }
                        ?: "Компьютер сообщил о проблеме с клеткой."
                    out += RightsIssue("Компьютер", text, w, null, Kind.Computer)
                    continue
                }
                // The file group may match empty, so where can be an empty string but never null
                // here.
                val (kindLabel, place, file, detailRaw) = m.destructured
                val kind = when (kindLabel) {
                    "Модуль" -> Kind.Module
                    "Папка" -> Kind.Folder
                    else -> Kind.File
                }
                // The login check comes first and uses the same test as needsLogin, so a module
                // that asks for sign-in always gets the sign-in wording.
                val result = if (kind == Kind.Module && (detailRaw.contains("OAuth") || detailRaw.contains("mcp login"))) {
                    "Сервис просит вход на компьютере ассистента."
                } else if (kind == Kind.Module && detailRaw.startsWith("не ответил")) {
                    "Модуль не ответил компьютеру ассистента."
                } else if (kind == Kind.Module) {
                    "Модуль не удалось открыть в клетке."
                } else {
                    // Folders and files keep the computer's own detail, with only the first letter
                    // raised.
                    detailRaw.replaceFirstChar { it.uppercase() }
                }
                // The breadcrumb says which file the computer was reading.
                out += RightsIssue(
                    title = place,
                    reason = result,
                    raw = w,
                    where = file,
                    kind = kind,
                )
            }
            // Equality covers all five fields, so a repeated line, such as the same reason in
            // unavailable and reason, is kept once. The first occurrence keeps its place.
            return out.distinct()
        }
    }
}
