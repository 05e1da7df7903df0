package com.zenmerex.app.core.voice

/**
 * Chooses the machine that runs a speech job (voice output or speech
 * recognition), either the one the user pinned or one picked automatically.
 */
object SpeechNodes {

    const val VOICE_KEY = "homeagentVoiceNodeV1"
    const val STT_KEY = "homeagentSttNodeV1"

    enum class Kind(val of: String, val does: String) {
        Voice("\u0433\u043e\u043b\u043e\u0441\u0430", "\u0447\u0438\u0442\u0430\u0435\u0442"),
        Stt("\u0440\u0430\u0441\u043f\u043e\u0437\u043d\u0430\u0432\u0430\u043d\u0438\u044f", "\u0440\u0430\u0441\u043f\u043e\u0437\u043d\u0430\u0451\u0442"),
    }

    const val AUTO = "auto"

    data class Node(
        val machineId: String,
        val name: String,
        val online: Boolean,
        val ready: Boolean,
        val accel: String? = null,
        val canEnable: Boolean = false,
    )

    /** The machine to use and, if the user's choice could not be honoured, a note saying why. */
    data class Pick(val machineId: String?, val note: String? = null)

    /**
     * An online machine other than [except]: first among the ready ones, then
     * among those that can be switched on. Within each group the chat machine
     * wins if present, otherwise the best-ranked one.
     */
    fun auto(chatMachine: String?, nodes: List<Node>, except: String? = null): String? {
        val pool = nodes.filter { it.online && it.machineId != except }
        val ready = pool.filter { it.ready }
        /**
         * A machine that can only be switched on is returned only when no ready one exists.
         */
        return best(chatMachine, ready) ?: best(chatMachine, pool.filter { it.canEnable })
    }

    /**
     * Resolves the user's choice. With no choice or "auto" an automatic pick is
     * made; if the chosen machine is offline, an alternative is picked and a
     * note explains why.
     */
    fun pick(kind: Kind, chosen: String?, chatMachine: String?, nodes: List<Node>): Pick {
        if (chosen.isNullOrBlank() || chosen == AUTO)
            // With no automatic pick, this falls back to chatMachine even if it is offline or not
            // in nodes; the result may be null.
            return Pick(auto(chatMachine, nodes) ?: chatMachine)

        val target = nodes.firstOrNull { it.machineId == chosen }
        // An online machine is honoured even when it is not ready.
        if (target != null && target.online) return Pick(chosen)

        // Alt always comes from nodes, so the lookup of its name in the note cannot fail. An
        // unknown chosen id is treated like an offline one, and its name shows as "выбранный".
        val alt = auto(chatMachine, nodes, chosen)
        val why = buildString {
            if (kind == Kind.Voice) append("Выбранный компьютер «")
            else append("Компьютер ${kind.of} «")
            append(target?.name ?: "выбранный").append("» не в сети")
            append(
                if (alt != null) " — ${if (kind == Kind.Voice) "пока озвучивает" else kind.does} «${nodes.first { it.machineId == alt }.name}»"
                else ". Включите его или выберите другой в настройках «Голос и речь»"
            )
        }
        return Pick(alt, why)
    }

    private fun best(chatMachine: String?, pool: List<Node>): String? {
        // The chat machine itself if it is in the pool.
        val chat = pool.firstOrNull { it.machineId == chatMachine }
        // The chat machine wins even over a better accelerator.
        if (chat != null) return chat.machineId
        // Ties on score go by name. For example, two "vulkan" nodes named B and A give A.
        return pool.sortedWith(
            compareBy({ it.score() }, { it.name })
        ).firstOrNull()?.machineId
    }

    // Lower is better: CUDA, then Vulkan, then anything else.
    private fun Node.score(): Int = when (accel) {
        "cuda" -> 0
        "vulkan" -> 1
        else -> 2
    }
}
