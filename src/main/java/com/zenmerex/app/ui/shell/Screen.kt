/*
 * Closed set of screen kinds referenced by Place and PhoneView.
 */
package com.zenmerex.app.ui.shell

internal enum class Screen { Chat, Settings, Inbox, Search, Folders }
