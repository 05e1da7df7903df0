package com.zenmerex.app.ui.onboarding

import androidx.compose.runtime.Composable

/** Что нужно онбордингу для подключения компьютера. */
class OnboardingConnect(
    val share: (url: String) -> Unit,
    val scanner: @Composable (onScan: () -> Unit) -> Unit,
    val phoneNode: Boolean = false,
)
