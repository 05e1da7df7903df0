/*
 * Bundles a voice path, optional clip, playing flag and play callback.
 */
package com.zenmerex.app.ui.people

class KeptVoice(
    val path: String, val clip: VoiceClip?, val playing: Boolean,
    val onPlay: () -> Unit,
)
