/*
 * Lists the categories an ActionFailure can report, from Offline to Unknown.
 */
package com.zenmerex.app.core.contracts

enum class ActionFailureKind {
    Offline,
    NotFound,
    Deleted,
    Forbidden,
    Untrusted,
    Ambiguous,
    ScopeMismatch,
    Stale,
    Storage,
    Unsupported,
    Unknown,
}
