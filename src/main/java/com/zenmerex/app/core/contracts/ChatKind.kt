/*
 * Enumerates three chat categories; ChatRef equality ignores this value.
 */
package com.zenmerex.app.core.contracts

enum class ChatKind {
    Work,
    Assistant,
    People,
}
