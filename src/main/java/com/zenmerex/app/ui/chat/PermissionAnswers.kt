package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.PermissionRequest

/** Ответы на запросы разрешений. */
class PermissionAnswers(
    val allow: (PermissionRequest, () -> Unit) -> Unit,
    val allowInChat: (PermissionRequest, () -> Unit) -> Unit,
    val deny: (PermissionRequest, String?, () -> Unit) -> Unit,
)
