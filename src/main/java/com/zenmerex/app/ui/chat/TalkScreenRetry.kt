package com.zenmerex.app.ui.chat

/** Tenta de novo: chama a ação de recarregar recebida. */
fun (() -> Unit).invokeRetry() = this()
