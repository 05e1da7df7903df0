/*
 * Names four chip tones: Win, Loss, Draw and Wait.
 */
package com.zenmerex.app.ui.games

enum class ChipTone { Win, Loss, Draw, Wait }
