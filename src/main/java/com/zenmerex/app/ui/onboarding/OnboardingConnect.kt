package com.zenmerex.app.ui.onboarding

import androidx.compose.runtime.Composable

/** Что нужно онбордингу для подключения компьютера. */
class OnboardingConnect(
    val onGetLink: (url: String) -> Unit,
    val linkPanel: @Composable (onClose: () -> Unit) -> Unit,
    val autoGetLink: Boolean = false,
)
