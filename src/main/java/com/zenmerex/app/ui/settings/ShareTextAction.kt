package com.zenmerex.app.ui.settings

/** Share text through the platform. */
class ShareTextAction(
    private val platform: SettingsPlatform,
) : (String) -> Unit {
    override fun invoke(text: String) {
        // The text is passed to the platform unchanged.
        platform.shareText(text)
    }
}
