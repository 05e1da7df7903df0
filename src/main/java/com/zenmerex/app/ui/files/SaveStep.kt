package com.zenmerex.app.ui.files

// One position in a save's progress
data class SaveStep(val part: Float?, val copying: Boolean = false)
