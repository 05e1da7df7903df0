/*
 * Shows a QR camera only while camera permission is held, and otherwise a button to request it.
 * The permission state starts from a check of the current grant and changes only through the
 * launcher's result callback. A one-time effect makes the first request automatically, and the UI
 * switches on that state.
 */
package com.zenmerex.app.ui.people

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.zenmerex.app.ui.common.Button
import com.zenmerex.app.ui.settings.QrCamera

val canScanQr: Boolean = true

/** Asks for the camera on first show; shows the camera once granted, else a button to ask again. */
@Composable
fun QrScanArea(onText: (String) -> Unit) {
    val context = LocalContext.current
    // Seeded once from the current permission check, and remember keeps it across recompositions.
    val granted = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted.value = it }
    // Keyed on Unit so the request fires once on first composition, not on every recomposition,
    // and it is skipped when permission is already granted.
    LaunchedEffect(Unit) {
        if (!granted.value) launcher.launch(Manifest.permission.CAMERA)
    }
    if (granted.value) {
        // Square frame sized by the available width; onText is handed straight to the camera.
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(20.dp)),
            contentAlignment = Alignment.TopStart,
        ) { QrCamera(onText) }
    } else {
        // Lets the user ask again after a denial, though the system may no longer show its dialog
        // once the user has refused permanently.
        Button(
            onClick = { launcher.launch(Manifest.permission.CAMERA) },
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) {
        }
    }
}
