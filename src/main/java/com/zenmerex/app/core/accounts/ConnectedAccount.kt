package com.zenmerex.app.core.accounts

/** One row of the server's profile list.
 *
 *  [status] is the profile's own answer; "needs_reauth" means it has to be signed in again. */
data class ConnectedAccount(
    val service: AccountService,
    val profileId: String,
    val label: String?,
    val email: String?,
    val kind: String?,
    val status: String,
    val revision: String?,
    /** Watch-only account: it can be shown but not used to run work. */
    val watchOnly: Boolean,
) {
    val key: String get() = ConnectedAccounts.profileKey(service.id, profileId)
    /**
     * Any status other than needs_reauth, including an unknown or empty one, counts as usable, so
     * needsSignIn is always its exact opposite.
     */
    val usable: Boolean get() = status != "needs_reauth"
    val needsSignIn: Boolean get() = status == "needs_reauth"
    /** Only usable accounts that are not watch-only can be chosen to run work. */
    val canRun: Boolean get() = usable && !watchOnly
    /** Limits are readable only for subscription services, and not for token credentials. */
    val limitsReadable: Boolean get() = service.subscription && kind != "token"

    /**
     * Falls back from label to email; then only the claudeSubscription and codex services show the
     * profile id, while other services show their kindTitle.
     */
    val title: String
        get() = label
            ?: email
            ?: if (service == AccountService.ClaudeSubscription || service == AccountService.Codex) "Аккаунт $profileId"
               else service.kindTitle

    val choice: ConnectedAccounts.Choice.Profile
        get() = ConnectedAccounts.Choice.Profile(service, profileId)
}
