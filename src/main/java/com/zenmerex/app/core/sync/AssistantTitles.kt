package com.zenmerex.app.core.sync

import android.util.Log
import com.zenmerex.app.core.assistants.AssistantMemory
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.model.SessionInfo
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Keeps assistant session titles in line with the assistants' names and brings the assistants'
 * persona files (CLAUDE.md / AGENTS.md in the assistant's folder) up to the current sections.
 * Runs inside the given scope.
 */
class AssistantTitles(internal val client: HappierClient) {

    // session id -> last rename attempt time (ms), so a failing rename is not hammered
    internal val tried = ConcurrentHashMap<String, Long>()
    // tags of persona upgrades currently running
    internal val migrating = ConcurrentHashMap.newKeySet<String>()

    fun start(scope: CoroutineScope) {
        scope.launch {
            combine(client.sessions, client.accountSettings) { sessions, settings ->
                sessions to settings
            }.collect { (sessions, settings) ->
                val now = System.currentTimeMillis()
                // A drifted session whose settings hold no name is skipped here, so it is never
                // renamed.
                for (s in drifted(sessions.values, settings)) {
                    val name = Assistants.nameOf(settings, s) ?: continue
                    val last = tried[s.id]
                    // With RETRY_MS at 60 000, a session tried at t is not tried again before t +
                    // 60 000 ms, whether the rename failed or not.
                    if (last != null && now - last < RETRY_MS) continue
                    // This is recorded before the rename starts, so a new emission arriving while
                    // a rename is in flight does not start a second one.
                    tried[s.id] = now
                    // Runs as a child of the collecting coroutine, so collection goes on without
                    // waiting for the rename.
                    launch {
                        runCatching { client.rename(s.id, name) }
                            .onFailure { Log.w(TAG, "renaming '${s.id}' failed: ${it.message}") }
                    }
                }
                for (s in sessions.values) {
                    if (s.archivedAt != null || !Assistants.isAssistant(s)) continue
                    val key = Assistants.avatarKey(s) ?: continue
                    val assistant = Assistants.Assistant(s, Assistants.nameOf(settings, s))
                    val work = due(settings, assistant, key,
                        client.machines.value.values.find { it.id == s.machineId }) ?: continue
                    // An upgrade with the same tag that is still running makes this one skip until
                    // its finally frees the tag.
                    if (!migrating.add(work.tag)) continue
                    launch {
                        try {
                            addSections(client, assistant, key, work.rework, work.workFolder)
                        } catch (e: Throwable) {
                            Log.w(TAG, "upgrading '${work.tag}' failed: ${e.message}")
                        } finally {
                            // The tag is freed on failure too, so a later emission can retry the
                            // upgrade.
                            migrating.remove(work.tag)
                        }
                    }
                }
            }
        }
    }

    /** What still has to be done to a persona. [tag] is the avatar key plus "+core" for the
     *  rework and "+work" for the work-folder bullet. */
    data class Due(val tag: String, val rework: Boolean, val workFolder: Boolean = false)

    companion object {
        private const val TAG = "AssistantTitles"
        private const val RETRY_MS = 60_000L

        /**
         * The persona work still due for an assistant, or null when there is none. The rework and
         * the work-folder bullet also need a runner that supports them.
         */
        fun due(settings: JsonObject?, a: Assistants.Assistant, key: String, machine: MachineInfo?): Due? {
            val rework = !Assistants.coreReworkDone(settings, key) &&
                Assistants.characterRunner(a.session.runnerBuild, machine?.daemonBuild)
            val workFolder = !Assistants.workFolderDone(settings, key) &&
                Assistants.workFolderRunner(a.session.runnerBuild, machine?.daemonBuild)
            // Sections that need no runner support are due until each of them is marked done
            val genericDue = !Assistants.agentsSectionDone(settings, key) ||
                !Assistants.serviceLinkDone(settings, key) ||
                !Assistants.taskOnlyDone(settings, key) ||
                !Assistants.actionToolsDone(settings, key)
            if (!rework && !workFolder && !genericDue) return null
            // Key "k" with both reworks due gives "k+core+work"; with only generic sections due it
            // gives "k".
            return Due("$key${if (rework) "+core" else ""}${if (workFolder) "+work" else ""}", rework, workFolder)
        }

        /**
         * Reads the assistant's persona files from its machine, writes every due section into them
         * and marks the applied sections done in the account settings in one update. Each write is
         * checked against the hash of the bytes that were read. Returns false only when the action
         * tools were due but could not be settled: no CLAUDE.md was read and the folder listing did
         * not show it to be absent.
         */
        suspend fun addSections(
            client: HappierClient,
            a: Assistants.Assistant,
            key: String,
            rework: Boolean,
            workFolder: Boolean = false,
        ): Boolean {
            // Without a machine or folder nothing is read or marked done, and true is returned.
            val machine = a.session.machineId ?: return true
            val path = a.session.path ?: return true
            val settings = client.accountSettings.value
            val wantAgents = !Assistants.agentsSectionDone(settings, key)
            val wantLink = !Assistants.serviceLinkDone(settings, key)
            val wantTaskOnly = !Assistants.taskOnlyDone(settings, key)
            val wantActions = !Assistants.actionToolsDone(settings, key)
            // Files that cannot be read are left out
            val read = listOf("CLAUDE.md", "AGENTS.md").mapNotNull { name ->
                runCatching { client.fsRead(machine, RemotePath.join(path, name)) }.getOrNull()?.let { name to it }
            }.toMap()
            // With nothing read, the generic sections count as settled only when the listing shows
            // neither file; a machine that did not answer leaves them due.
            val settled = read.isNotEmpty() || runCatching {
                client.fsList(machine, path).none { !it.isDir && (it.name == "CLAUDE.md" || it.name == "AGENTS.md") }
            }.getOrDefault(false)
            // The rework is marked done only when CLAUDE.md was read, so it stays due otherwise.
            val coreRework = rework && !Assistants.coreReworkDone(settings, key) &&
                read.containsKey("CLAUDE.md")
            val workFlowRework = workFolder && !Assistants.workFolderDone(settings, key) && read.isNotEmpty()
            // Without a CLAUDE.md read, the action tools count as settled only when the folder
            // listing shows no such file; a failed listing settles nothing.
            val claudeMdAbsent = wantActions && !read.containsKey("CLAUDE.md") &&
                runCatching {
                    // A listing that throws yields false, so the action tools stay due.
                    client.fsList(machine, path).none { !it.isDir && it.name == "CLAUDE.md" }
                }.getOrDefault(false)
            // Text is decoded for editing, but the expected hashes below use the raw bytes.
            val files = read.mapValues { (_, raw) -> raw.decodeToString() }
            val writes = personaWrites(settings, key, files, coreRework, workFolder)
            for ((name, content) in writes) {
                val file = RemotePath.join(path, name)
                val bytes = content.encodeToByteArray()
                // Writes only name files that were read, so getValue cannot miss. A write that
                // throws ends this call before the settings update, so nothing is marked done and
                // the work stays due.
                client.fsWrite(machine, file, bytes, AssistantMemory.sha256(read.getValue(name)))
            }
            // This runs only after every write succeeded, and it sets all the done marks in one
            // update.
            client.updateAccountSettings { s ->
                var o = s
                // Generic sections are marked done once they are settled, even when none of them
                // changed.
                if (wantAgents && settled) o = Assistants.withAgentsSectionDone(o, key)
                if (coreRework) o = Assistants.withCoreReworkDone(o, key)
                if (wantLink && settled) o = Assistants.withServiceLinkDone(o, key)
                if (wantTaskOnly && settled) o = Assistants.withTaskOnlyDone(o, key)
                if (workFlowRework) o = Assistants.withWorkFolderDone(o, key)
                if (wantActions && (read.containsKey("CLAUDE.md") || claudeMdAbsent)) {
                    o = Assistants.withActionToolsDone(o, key)
                }
                o
            }
            return !wantActions || read.containsKey("CLAUDE.md") || claudeMdAbsent
        }

        /**
         * The pure persona upgrade: for each read file (sorted by name) applies the rework strip
         * and every due section, and returns the files whose text changed. An AGENTS.md that is
         * only a pointer is left alone.
         */
        fun personaWrites(
            settings: JsonObject?,
            key: String,
            read: Map<String, String>,
            rework: Boolean,
            workFolder: Boolean = false,
        ): List<Pair<String, String>> {
            val wantAgents = !Assistants.agentsSectionDone(settings, key)
            val wantLink = !Assistants.serviceLinkDone(settings, key)
            val wantTaskOnly = !Assistants.taskOnlyDone(settings, key)
            val wantWork = workFolder && !Assistants.workFolderDone(settings, key)
            val wantActions = !Assistants.actionToolsDone(settings, key)
            // Files the rework altered start from their altered text and count as changed even if
            // no section is added.
            val demoted = if (rework) Assistants.withoutInsertedCore(read) else emptyMap()
            val out = ArrayList<Pair<String, String>>()
            // Sorting gives a fixed output order: AGENTS.md before CLAUDE.md.
            for ((name, raw) in read.entries.sortedBy { it.key }) {
                var current = demoted[name] ?: raw
                // A pointer AGENTS.md is never written, even when the rework altered it.
                if (name == "AGENTS.md" && Assistants.isAgentsPointer(current)) continue
                var changed = demoted.containsKey(name)
                if (wantAgents) {
                    // Each with* call returns null when it changes nothing, so only real edits
                    // mark the file changed.
                    Assistants.withAgentsSection(current, workFolder)?.let { changed = true; current = it }
                }
                if (wantLink) {
                    Assistants.withServiceLink(current)?.let { changed = true; current = it }
                }
                if (wantTaskOnly) {
                    Assistants.withTaskOnlyBullet(current)?.let { changed = true; current = it }
                }
                if (wantWork) {
                    Assistants.withWorkFolderBullet(current)?.let { changed = true; current = it }
                }
                if (wantActions) {
                    Assistants.withActionTools(current)?.let { changed = true; current = it }
                }
                if (changed) out += name to current
            }
            return out
        }

        /**
         * Live assistant sessions whose title differs from the assistant's name in the settings.
         */
        fun drifted(sessions: Collection<SessionInfo>, settings: JsonObject?): List<SessionInfo> =
            sessions.filter { it.archivedAt == null && Assistants.isAssistant(it) &&
                it.title != Assistants.nameOf(settings, it) }

        /**
         * Renames the assistant: the name in the account settings, the session title (best-effort)
         * and the name inside its persona files. Returns the persona files that were not renamed.
         */
        suspend fun renameAssistant(client: HappierClient, a: Assistants.Assistant, to: String): List<String> {
            val key = Assistants.avatarKey(a.session) ?: return emptyList()
            // The name is saved first, so it holds even if the title or the files cannot be
            // renamed.
            client.updateAccountSettings { Assistants.withName(it, key, to) }
            // A failed title rename is ignored; the title drift check in start retries it.
            runCatching { client.rename(a.session.id, to.trim()) }
            val machine = a.session.machineId ?: return emptyList()
            val path = a.session.path ?: return emptyList()
            val failed = ArrayList<String>()
            for (name in listOf("CLAUDE.md", "AGENTS.md")) {
                val file = RemotePath.join(path, name)
                val renamed = runCatching {
                    val raw = client.fsRead(machine, file)
                    val text = Assistants.renamedPersona(raw.decodeToString(), a.name, to)
                        ?: return@runCatching false
                    client.fsWrite(machine, file, text.encodeToByteArray(), AssistantMemory.sha256(raw))
                    true
                }.getOrDefault(false)
                if (!renamed) failed += name
            }
            return failed
        }

        /**
         * Replaces the assistant's "who am I" section with [about]. CLAUDE.md must be readable and
         * carry the section, otherwise this throws; AGENTS.md is skipped when it can't be read or
         * lacks the section. Each write is checked against the hash of the bytes that were read.
         */
        suspend fun setCharacter(client: HappierClient, a: Assistants.Assistant, about: String) {
            val machine = a.session.machineId
                ?: throw IllegalStateException("неизвестен компьютер ассистента")
            val path = a.session.path
                ?: throw IllegalStateException("неизвестна папка ассистента")
            for (name in listOf("CLAUDE.md", "AGENTS.md")) {
                val file = RemotePath.join(path, name)
                // A CLAUDE.md that cannot be read ends the call; an unreadable AGENTS.md is
                // skipped.
                val raw = runCatching { client.fsRead(machine, file) }.getOrElse { if (name == "CLAUDE.md") throw it else continue }
                val updated = Assistants.withCharacter(raw.decodeToString(), about)
                    ?: if (name == "CLAUDE.md") throw IllegalStateException(
                        "в инструкциях ассистента нет раздела «Кто ты»") else continue
                // If CLAUDE.md was written and this AGENTS.md write throws, CLAUDE.md keeps its
                // new section.
                client.fsWrite(machine, file, updated.encodeToByteArray(), AssistantMemory.sha256(raw))
            }
        }
    }
}
