/*
 * Scopes media to either a chat, whose server and account come from its ChatRef, or an account's
 * draft, which always reports a null machine id.
 */
package com.zenmerex.app.core.contracts

sealed interface MediaScope {
    val server: ServerRef
    val accountId: String
    val machineId: String?

    data class Chat(
        val chat: ChatRef,
        override val machineId: String?,
    ) : MediaScope {
        override val server: ServerRef get() = chat.server
        override val accountId: String get() = chat.accountId
    }

    data class Draft(
        val account: AccountRef,
        val draftId: String,
    ) : MediaScope {
        /**
         * Construction throws IllegalArgumentException when the account id or the draft id is
         * blank.
         */
        init {
            require(accountId.isNotBlank())
            require(draftId.isNotBlank())
        }

        override val server: ServerRef get() = account.server
        override val accountId: String get() = account.id
        override val machineId: String? get() = null
    }
}
