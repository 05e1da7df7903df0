/*
 * Drives voice capture for the people screen. The first composable remembers a PeopleRecorder
 * backed by one AndroidAudioRecorder and puts every capture behind the RECORD_AUDIO permission.
 * When that permission is missing, the start action waits in a one-slot holder until the
 * permission launcher's answer either resumes it or reports MicDenied. A Compose state flag tracks
 * start, stop and cancel, and leaving composition stops the recorder quietly. The second
 * composable returns a callback that opens the app's system settings page.
 */
package com.zenmerex.app.ui.people

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.zenmerex.app.core.voice.AndroidAudioRecorder
import com.zenmerex.app.ui.video.RecordTrouble
import java.io.File

/** Wires AndroidAudioRecorder once and asks for the mic permission when it is not yet granted. */
@Composable
fun rememberPeopleRecorder(onTrouble: (RecordTrouble) -> Unit): PeopleRecorder {
    val context = LocalContext.current
    val recorder = remember { AndroidAudioRecorder(context) }
    val recording = remember { mutableStateOf(false) }
    // Lets the once-built launcher callback and recorder object call the newest onTrouble instead
    // of the one from the first composition.
    val keepOnTrouble = rememberUpdatedState(onTrouble)

    // the capture withheld until the permission answer comes back
    val pending = remember { arrayOfNulls<(() -> Unit)?>(1) }
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val resume = pending[0]
        // Cleared before resuming so a later permission answer cannot run the same capture again.
        pending[0] = null
        if (granted) resume?.invoke() else keepOnTrouble.value(RecordTrouble.MicDenied)
    }

    // release the mic if the composition leaves a capture in flight
    DisposableEffect(Unit) { onDispose { recorder.stopQuietly() } }

    // Built once with no keys, so it keeps the first context, recorder and launcher, while
    // recording still reads live state.
    return remember {
        object : PeopleRecorder {
            override val recording get() = recording.value

            override fun withMicrophone(begin: () -> Unit) {
                // Checked on every call, because the user can revoke the permission between
                // captures.
                val held = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                if (held) {
                    begin()
                } else {
                    // Only one waiting action is kept, so a second call before the answer replaces
                    // the first.
                    pending[0] = begin
                    askMic.launch(Manifest.permission.RECORD_AUDIO)
                }
            }

            override fun start() = withMicrophone {
                try {
                    recorder.start()
                    // Set only after start returns without throwing, so a failed start leaves the
                    // flag false and reports MicFailed instead.
                    recording.value = true
                } catch (_: Throwable) {
                    keepOnTrouble.value(RecordTrouble.MicFailed)
                }
            }

            override fun stop(): File? {
                // Cleared before stopping, so the flag is already false even if stop throws.
                recording.value = false
                return recorder.stop()
            }

            override fun cancel() {
                recording.value = false
                recorder.stopQuietly()
                // Removes the partial recording after a cancel; when file is null nothing is
                // deleted.
                recorder.file?.delete()
            }

            override fun level() = recorder.level()

            override fun elapsedMs() = recorder.elapsedMs
        }
    }
}

/** Opens the per-app settings page, where the user can grant the app's permissions. */
@Composable
fun rememberOpenAccessSettings(): (Boolean) -> Unit {
    val context = LocalContext.current
    // Keyed on context, so a new context rebuilds the callback; its Boolean argument is ignored.
    return remember(context) {
        { _: Boolean ->
            try {
                val intent = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (_: Throwable) {
                // no settings screen to open; ignored
            }
        }
    }
}
