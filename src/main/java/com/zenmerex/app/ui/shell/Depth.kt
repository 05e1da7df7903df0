package com.zenmerex.app.ui.shell

/** Navigation depth: root, chat or section. */
private enum class Depth { Root, Chat, Section }
