package com.zenmerex.app.ui.theme

import com.zenmerex.app.ui.common.GlassPrefs
import com.zenmerex.app.ui.common.GlassZones

/** Visual style preferences beyond colours: bubble variant, UI font and glass settings. */
data class ThemeStyle(
    val font: String = "inter",       // "inter" (default) | "fira" | "ptsans"
    val agentBubbles: Boolean = true, // agent replies in bubbles vs plain
    val glass: GlassPrefs = GlassPrefs(),        // global glass settings
    val bubbleGlass: GlassPrefs = GlassPrefs(),  // glass settings for message bubbles
    val glassZones: GlassZones = GlassZones(),   // glass settings per zone
)
