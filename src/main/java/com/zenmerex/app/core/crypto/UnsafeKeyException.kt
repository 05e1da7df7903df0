/*
 * Rejects an unusable recipient key. Its message says nothing was sent.
 */
package com.zenmerex.app.core.crypto

class UnsafeKeyException : IllegalArgumentException(
    "Ключ защиты получателя не годится — ничего не отправлено, чтобы данные не попали к посторонним"
)
