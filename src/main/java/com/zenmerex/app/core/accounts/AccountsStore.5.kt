package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.model.ProviderUsage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonElement

class AccountsStore(
    private val profile: StateFlow<JsonElement>,
    private val api: Api,
    private val state: StateFlow<ConnectedAccounts.State>,
    private val _usage: MutableStateFlow<Map<String, ProviderUsage>>,
) {

    /** Отключить аккаунт — по номеру версии. Версии нет — обновляем снимок и берём версию
     *  оттуда; не нашлась и там — ошибка. */
    suspend fun delete(a: ConnectedAccount) {
        val revision = a.revision ?: run {
            refresh()
            // The refreshed snapshot is the only fallback for a missing revision.
            state.value.find(a.service.id, a.profileId)?.revision
                ?: error("Сервер не сообщил версию аккаунта — обновите ZenmeRex на сервере")
        }
        call { api.deleteCredential(a.service.id, a.profileId, revision, true) }
        // Убираем аккаунт из настроек.
        api.updateSettings { ConnectedAccounts.withoutAccount(it, a.service.id, a.profileId) }
        // Снимок лимита удалённого аккаунта больше не нужен.
        _usage.update { it - a.key }
        refresh()
    }

    /** Запускаемые аккаунты подписки агента, основной — первым. */
    fun rotation(agentId: String): List<ConnectedAccount> {
        val state = this.state.value
        val service = AccountService.subscriptionOf(agentId) ?: return emptyList()
        val runnable = state.runnable(agentId).filter { it.service == service }
        val default = defaultOfService(state, service)
        // sortedBy puts false before true, so the default profile goes first. The sort is stable,
        // so the others keep their order. With no default, the order is unchanged.
        return runnable.sortedBy { it.profileId != default }
    }

    /** Включает или выключает автопереключение аккаунтов подписки агента.
     *  Для включения нужно не меньше двух аккаунтов. */
    suspend fun setAutoSwitch(agentId: String, on: Boolean) {
        val service = AccountService.subscriptionOf(agentId) ?: return
        // This check runs before the try, so a rejected request triggers no rollback or refresh.
        if (on && rotation(agentId).size < 2) throw IllegalArgumentException("Нужно два аккаунта подписки, добавленных здесь")

        // При ошибке откатываем группу и обновляем снимок, сохраняя первопричину.
        try {
            if (on) {
                // The group is synced before the settings point at it, so the default never names
                // a group that is not ready.
                syncAutoGroup(agentId, enable = true)
                api.updateSettings { ConnectedAccounts.withDefault(it, agentId, ConnectedAccounts.Choice.Group(service, "zenmerex-auto")) }
            } else {
                // Выключение: разбираем группу и возвращаем основной аккаунт, если он ещё действителен.
                stopGroupSwitching(service)
                val main = defaultOfService(state.value, service)
                val choice = when {
                    main == null -> ConnectedAccounts.Choice.Native
                    state.value.valid(ConnectedAccounts.Choice.Profile(service, main)) -> {
                        ConnectedAccounts.Choice.Profile(service, main)
                    }
                    else -> ConnectedAccounts.Choice.Native
                }
                api.updateSettings { ConnectedAccounts.withDefault(it, agentId, choice) }
            }
        } catch (e: Exception) {
            // Only enabling creates the group, so only that path removes it again. Failures during
            // cleanup are attached to the original exception and do not replace it.
            if (on) runCatching { stopGroupSwitching(service) }.onFailure(e::addSuppressed)
            runCatching { refresh() }.onFailure(e::addSuppressed) // снимок состояния не должен скрыть первопричину
            throw e
        }
        refresh()
    }

}
