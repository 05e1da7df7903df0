package com.zenmerex.app.core.accounts

/**
 * Профиль по умолчанию для сервиса: выбор агента, если он относится к этому
 * сервису, иначе значение по умолчанию самого сервиса.
 */
fun ConnectedAccounts.State.defaultOfService(service: AccountService): String? =
    (defaults[service.agentId] as? ConnectedAccounts.Choice.Profile)
        ?.takeIf { it.service == service }?.profileId
        ?: serviceDefaults[service.id]
