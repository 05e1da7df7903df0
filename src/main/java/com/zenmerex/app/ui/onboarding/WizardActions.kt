package com.zenmerex.app.ui.onboarding

/** Действия мастера установки одной связкой. */
class WizardActions(
    val toggle: (id: SetupWizard.Item, on: Boolean) -> Unit = { _, _ -> },
    val start: () -> Unit = {},
    val update: (id: SetupWizard.Item) -> Unit = {},
    val signIn: (id: SetupWizard.Item) -> Unit = {},
    val reinstall: (id: SetupWizard.Item) -> Unit = {},
    val retry: (id: SetupWizard.Item) -> Unit = {},
    val skip: (id: SetupWizard.Item) -> Unit = {},
    val unskip: (id: SetupWizard.Item) -> Unit = {},
    val phone: (phoneType: String?, url: String?) -> Unit = { _, _ -> },
    /** Записан ли уже голос. */
    val voiceRecorded: Boolean? = null,
    val recordVoice: () -> Unit = {},
)
