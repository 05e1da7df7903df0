package com.zenmerex.app.ui.onboarding

import com.zenmerex.app.core.model.MachineInfo
import kotlinx.coroutines.flow.MutableStateFlow

object ComputerSetup {

    /** Условный id компьютера, который настраивают сейчас. */
    const val THIS = "this-computer"

    /** Держится только в памяти процесса, не в сохранении. */
    val complete = MutableStateFlow(false)

    /** Состояние компьютера: не установлен, подключается или на связи. */
    enum class Node { Missing, Starting, Online }

    /**
     * Installation is checked first, so a machine reported active still gives Missing while not
     * installed. A null or inactive machine gives Starting.
     */
    fun node(installed: Boolean, machine: MachineInfo?): Node = when {
        !installed -> Node.Missing
        machine?.active == true -> Node.Online
        else -> Node.Starting
    }

    /** Что показать, пока компьютер ещё не на связи; null, когда он онлайн. */
    fun waiting(node: Node): String? = when (node) {
        Node.Missing -> "Сначала установите ZenmeRex на компьютер — эти строки оживут сами."
        Node.Starting -> "ZenmeRex на компьютере подключается — эти строки оживут сами."
        Node.Online -> null
    }
}
