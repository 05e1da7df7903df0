package com.zenmerex.app.ui.login

/**
 * The login pages.
 */
internal enum class Mode { Choose, Key, Invite, Qr, App }
