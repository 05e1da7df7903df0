package com.zenmerex.app.ui.login

/**
 * Private top-level enum, so it is visible only within this file.
 */
private enum class Mode { Choose, Key, Invite, Qr, App }
