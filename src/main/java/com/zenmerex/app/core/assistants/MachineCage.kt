/*
 * Reports and turns on this computer's sandbox through a node RPC, and turns the result into
 * display text. status and enable both go through call, which skips the RPC when the machine is
 * missing or inactive and otherwise hands the node's JSON reply to parse. title, text and action
 * then map the resulting Status to a heading, an explanation and an optional button label.
 */
package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry
import com.zenmerex.app.core.sync.RpcException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement

/**
 * Статус и включение песочницы на компьютере через RPC узла.
 */
object MachineCage {

    /**
     * RPC method names sent to the node. Both are called with empty parameters and answered with
     * the same JSON shape that parse reads.
     */
    const val STATUS_RPC = "zenmerex.cage.status"
    const val ENABLE_RPC = "zenmerex.cage.enable"

    const val GROUP_ACTION = "Включить песочницу на этом компьютере"
    const val GROUP_HINT = "Включите песочницу на этом компьютере — без неё ассистент не отвечает группам в «Песочнице (проба)». " +
        "Windows один раз спросит разрешение на экране компьютера."

    /**
     * Only Offline and OldNode are set on this side, by call or by parse's fallback. The other
     * states come from the node's "state" string.
     */
    enum class State { NotSetUp, Running, Ready, Outdated, Failed, NoHelper, Unsupported, OldNode, Offline }

    data class Status(val state: State, val error: String? = null, val code: Int? = null) {
        /**
         * Holds for exactly the three states that action gives a button, so a button is shown
         * whenever a start is allowed. Running is left out because setup is already under way.
         */
        val canStart: Boolean get() = state == State.NotSetUp || state == State.Failed || state == State.Outdated
        /**
         * Unlike canStart, this includes Running, since setup has not finished yet. It leaves out
         * Outdated, where the sandbox exists but needs an update.
         */
        val needsSetup: Boolean get() = state == State.NotSetUp || state == State.Failed || state == State.Running
    }

    const val NOT_SET_UP_REASON = "this computer's sandbox is not set up"

    fun parse(json: JsonElement): Status {
        // Any other value, including a missing or non-string "state", is treated as OldNode, so a
        // node that replies without this field reads as an old ZenmeRex.
        val state = when {
            json["state"].str == "ready" -> State.Ready
            json["state"].str == "running" -> State.Running
            json["state"].str == "not_set_up" -> State.NotSetUp
            json["state"].str == "outdated" -> State.Outdated
            json["state"].str == "failed" -> State.Failed
            json["state"].str == "unsupported" -> State.Unsupported
            json["state"].str == "no_helper" -> State.NoHelper
            else -> State.OldNode
        }
        // "error" and "code" are optional and become null when absent. For example,
        // {"state":"failed","code":5} gives Status(Failed, null, 5).
        return Status(state, json["error"].str, json["code"].long?.toInt())
    }

    suspend fun status(client: HappierClient, machineId: String): Status = call(client, machineId, STATUS_RPC)

    suspend fun enable(client: HappierClient, machineId: String): Status = call(client, machineId, ENABLE_RPC)

    private suspend fun call(client: HappierClient, machineId: String, method: String): Status {
        // Looks the machine up in the client's current machines map. If the id is unknown or the
        // machine is inactive, the result is Offline and no RPC is sent.
        val machine = client.machines.value[machineId]
        if (machine == null || !machine.active) return Status(State.Offline)
        return try {
            // Sends an empty JSON object as the parameters and 20_000L as the last argument.
            parse(client.machineRpc(machineId, method, jsonOf(), 20_000L))
        } catch (e: RpcException) {
            // Узел без этого метода — старая версия ZenmeRex.
            if (MachineRetry.lacks(e)) Status(State.OldNode) else Status(State.Offline, e.message)
        } catch (e: Exception) {
            // Rethrows cancellation so a cancelled coroutine stops instead of being reported as
            // Offline.
            if (e is CancellationException) throw e
            // Any other failure reads as Offline and keeps the exception message as the error.
            Status(State.Offline, e.message)
        }
    }

    fun title(status: Status): String = when (status.state) {
        State.Ready -> "Готова"
        State.Running -> "Настраивается…"
        State.NotSetUp -> "Не настроена"
        State.Outdated -> "Нужно обновить"
        State.Failed -> "Не настроилась"
        State.Unsupported -> "Не нужна"
        // NoHelper and OldNode share a title and text, because both are resolved by updating
        // ZenmeRex on the computer.
        State.NoHelper, State.OldNode -> "Нужно обновить ZenmeRex"
        State.Offline -> "Компьютер не в сети"
    }

    fun text(status: Status): String = when (status.state) {
        State.Ready -> "Ассистенты на этом компьютере работают в клетке."
        State.Running ->
            "На экране компьютера Windows спрашивает разрешение для hacage.exe — нажмите «Да». " +
                "Настройка занимает до нескольких минут."
        State.NotSetUp ->
            "Чтобы ассистент работал на этом компьютере — в личном чате и в группах, — " +
                "песочницу нужно один раз включить. Windows спросит на экране этого компьютера, " +
                "разрешить ли программе hacage.exe (это песочница ZenmeRex) вносить изменения, — нажмите «Да»."
        State.Outdated -> "Песочницу нужно обновить для новой версии ZenmeRex: без этого ассистент на этом компьютере не запускается в личном чате (в группах отвечает как раньше). " +
            "Windows один раз спросит разрешение на экране компьютера — нажмите «Да»."
        // Failed has several texts, which depend on the error string.
        State.Failed -> failureText(status)
        State.Unsupported ->
            "На этом компьютере песочница работает без отдельной настройки."
        State.NoHelper, State.OldNode ->
            "В установленной версии ZenmeRex на этом компьютере песочницы ещё нет — " +
                "обновите его кнопкой «Обновить» в настройках ZenmeRex на компьютере."
        State.Offline -> "Включите компьютер и ZenmeRex на нём."
    }

    /**
     * Текст для Failed: известные причины по коду ошибки, иначе общий текст с числовым кодом.
     */
    private fun failureText(status: Status): String {
        // Only these four error strings get dedicated texts. A null or unknown error falls through
        // to the generic text below.
        when (status.error) {
            "busy" -> return "Сейчас в песочнице идёт ответ ассистента — повторите через минуту."
            "timeout" -> return "Windows так и не получила ответа в окне разрешения. Нажмите «Повторить» и ответьте «Да» на экране компьютера."
            "declined" -> return "Windows не получила разрешения — в окне на компьютере нужно нажать «Да». Нажмите «Повторить»."
            "no_desktop" -> return "Никто не вошёл в Windows на этом компьютере, а разрешение спрашивается на его экране. Войдите в Windows и нажмите «Повторить»."
        }
        // A code of 5 gives " (код 5)", so the sentence reads "Не получилось настроить (код 5)." A
        // null code adds nothing.
        val code = status.code?.let { " (код $it)" } ?: ""
        return "Не получилось настроить$code. Нажмите «Повторить»; если снова не выйдет — сообщите о проблеме в «Настройках» → «О приложении»."
    }

    /** Подпись кнопки; null — без кнопки. */
    fun action(status: Status): String? = when (status.state) {
        // The labels match the action for each state: enable for a first setup, retry after a
        // failure, update when outdated.
        State.NotSetUp -> "Включить"
        State.Failed -> "Повторить"
        State.Outdated -> "Обновить"
        else -> null
    }

}
