package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Composable
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.NotifyCategory

/** Platform-specific pieces of the settings screen. */
interface SettingsPlatform {
    /**
     * Off unless a platform overrides it.
     */
    val dynamicColorAvailable: Boolean get() = false
    val dynamicColorNote: String
    val storageNote: String
    val keyStorage: String
    val shareLogLabel: String
    /** Whether this platform has a "This Computer" section; off by default. */
    val thisComputerHere: Boolean get() = false

    /** "This Computer" page content; draws nothing by default. */
    @Composable fun ThisComputerPage(key: String) {}

    /** Security rows for this machine; draws nothing by default. */
    @Composable fun ThisComputerSecurityRows(onOpen: (String) -> Unit) {}

    /** This machine's host section (its own service and folders); draws nothing by default. */
    @Composable fun ThisComputerHostSection(onOpen: (String) -> Unit) {}

    /** Node settings for this machine; draws nothing by default. */
    @Composable fun ThisComputerNodeSettings(machineId: String, onOpen: (String) -> Unit) {}

    /**
     * Host name that [thisMachineId] matches against; null by default.
     */
    val localHost: String? get() = null

    /** This machine's id among [machines], matched against [localHost]. */
    fun thisMachineId(machines: Collection<MachineInfo>): String? =
        currentMachineId(machines, localHost, true)

    /**
     * Null by default, meaning this platform offers no presence page.
     */
    val presencePage: (@Composable (HappierClient) -> Unit)? get() = null
    val inAppSound: Boolean get() = false
    val vibration: Boolean get() = false
    /**
     * Called after a category's sound or vibration setting changes; does nothing by default.
     */
    fun notifySoundChanged(c: NotifyCategory, sound: Boolean, vibrate: Boolean) {}
    /** Categories enabled at the system level; none by default. */
    @Composable fun rememberSystemNotify(prefs: AppPrefs): Set<NotifyCategory> = emptySet()
    fun openNotifySystem(c: NotifyCategory) {}
    fun shareLog(text: String)
    /**
     * Falls back to [shareLog], so a platform that overrides only shareLog shares plain text the
     * same way.
     */
    fun shareText(text: String) = shareLog(text)
    fun clearCaches()

    val extraPages: List<SettingsExtraPage>

    @Composable fun NotificationsBanner()
    @Composable fun NotificationsDelivery(prefs: AppPrefs)
    @Composable fun PrivacySection(prefs: AppPrefs)
}
