package com.zenmerex.app.core.auth

/**
 * One saved account: its id, display name and credentials. Several can be saved at once;
 * one of them is active.
 */
data class SavedAccount(
    /** Derived from the server and machine key unless stored; see [Accounts.idOf]. */
    val id: String,
    val name: String,
    val credentials: Credentials,
)
