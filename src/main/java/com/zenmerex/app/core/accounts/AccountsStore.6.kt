package com.zenmerex.app.core.accounts

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.jsonOf
import java.util.concurrent.CancellationException

class AccountsStore(
    private val api: Api,
) {
    private suspend fun stopGroupSwitching(service: AccountService) {
        val groupData = call { readAutoGroup(service) } ?: return
        // Only an explicit false skips the patch; a missing autoSwitch value still leads to the
        // patch.
        if (groupData.get("policy").get("autoSwitch").getBool() == false) return
        // The remembered policy is cleared while the patch is in flight and set to false after it.
        rememberAutoPolicy(service, null)
        call {
            api.patchGroup(
                service.id,
                "zenmerex-auto",
                jsonOf(
                    "policy" to jsonOf("autoSwitch" to false),
                    "expectedGeneration" to (groupData.get("generation").getLong() ?: 0L),
                ),
            )
        }
        rememberAutoPolicy(service, false)
    }

    /**
     * Синхронизирует группу после изменения аккаунтов; отмену пробрасывает как есть,
     * остальные сбои оборачивает в понятную пользователю ошибку.
     */
    private suspend fun syncAutoGroupAfterAccountChange(agentId: String) {
        try {
            syncAutoGroup(agentId)
        } catch (error: CancellationException) {
            // CancellationException is itself an Exception, so this catch must come first or
            // cancellation would be wrapped below.
            throw error
        } catch (error: Exception) {
            throw IllegalStateException(
                "Изменение сохранено, но очередь аккаунтов не обновилась. Проверьте связь.",
                error,
            )
        }
    }

}
