package com.zenmerex.app.ui.common

import androidx.compose.ui.graphics.vector.ImageVector

// 設定画面のセクション1行
class SettingsSection(
    val key: String,
    val title: String,
    val icon: ImageVector,
    val subtitle: String? = null,
    val value: String? = null,
    val busy: Boolean = false,
    val count: Int = 0,
    val hue: Hue = Hue.Accent,
)
