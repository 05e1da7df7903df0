/*
 * Holds an optional heading and the settings rows under it.
 */
package com.zenmerex.app.ui.common

class SettingsSectionGroup(val title: String?, val sections: List<SettingsSection>)
