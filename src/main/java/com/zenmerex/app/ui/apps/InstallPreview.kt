package com.zenmerex.app.ui.apps

import androidx.compose.runtime.Stable
import com.zenmerex.app.core.connectors.MachineConnectors

/**
 * Состояние установки.
 */
@Stable
class InstallPreview(
    val step: Int,
    val plans: Map<String, MachineConnectors.InstallPlan>,
    val chosen: Map<String, Set<String>>,
    /** Итоги установки по каждой позиции. */
    val outcomes: Map<String, MachineConnectors.InstallOutcome> = emptyMap(),
)
