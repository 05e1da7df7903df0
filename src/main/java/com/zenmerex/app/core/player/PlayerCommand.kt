package com.zenmerex.app.core.player

/** Player command vocabulary. */
enum class PlayerCommand { Play, Pause, Toggle, Next, Previous, Stop }
