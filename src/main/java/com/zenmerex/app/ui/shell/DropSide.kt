package com.zenmerex.app.ui.shell

/** Where a drop lands relative to its target. */
enum class DropSide { Center, Left, Right, Top, Bottom }
