package com.zenmerex.app.ui.video

/** Why a voice or round recording could not start. */
enum class RecordTrouble {
    /** The microphone permission was refused. */
    MicDenied,
    /** The microphone could not be opened or stopped recording. */
    MicFailed,
    /** The camera permission was refused. */
    CameraDenied,
    /** No camera, or another program holds it. */
    CameraMissing,
}
