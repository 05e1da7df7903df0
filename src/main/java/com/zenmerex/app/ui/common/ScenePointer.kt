package com.zenmerex.app.ui.common

/** Kind of pointer interacting with the scene. */
enum class ScenePointer { Touch, Mouse }
