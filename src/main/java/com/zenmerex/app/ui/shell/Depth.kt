package com.zenmerex.app.ui.shell

/** Navigation depth: root, chat or section. */
internal enum class Depth { Root, Chat, Section }
