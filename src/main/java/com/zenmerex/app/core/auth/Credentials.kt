package com.zenmerex.app.core.auth

// Credentials for one account: the server, its session token, the sign-in method, an
// optional identity and the account's machine key, from which the account id is derived
// (see Accounts.idOf).
data class Credentials(val serverUrl: String, val token: String, val machineKey: ByteArray, val method: String, val identity: String? = null)
