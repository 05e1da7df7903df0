/*
 * Builds a credential-free reference to an account from its credentials or from a saved account.
 * It pairs the id that Accounts.idOf gives for the credentials with a ServerRef made from their
 * server URL. Equality and hashing use only that id and server.
 */
package com.zenmerex.app.core.contracts

import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.auth.SavedAccount

/**
 * Refers to a saved account by its id and server, without carrying its credentials.
 */
class AccountRef private constructor(val id: String, val server: ServerRef) {
    companion object {
        fun fromCredentials(credentials: Credentials): AccountRef =
            AccountRef(Accounts.idOf(credentials), ServerRef.fromUrl(credentials.serverUrl))

        fun fromAccount(account: SavedAccount): AccountRef =
            fromCredentials(account.credentials).also {
                // Throws for a saved account whose stored id differs from the id derived from its
                // own credentials.
                require(it.id == account.id) { "Account does not belong to its server" }
            }
    }

    override fun equals(other: Any?): Boolean =
        other is AccountRef && id == other.id && server == other.server
    override fun hashCode(): Int = 31 * id.hashCode() + server.hashCode()
    override fun toString(): String = "AccountRef($id, $server)"
}
