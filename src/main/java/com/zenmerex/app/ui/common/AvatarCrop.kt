/*
 * Builds a circular avatar cropper. It has a shared cropper style, helpers that create, copy and
 * export a crop state, and a sheet that loads a picture, shows an editable preview and returns the
 * prepared avatar bytes. AvatarCropSheet loads the bitmap on the IO dispatcher, wraps it with
 * avatarCropState, and lets AvatarCropPreview draw and edit that state through a viewport. On
 * confirm, snapshotAvatarCrop copies the state and squares its region with setAvatarSquare, then
 * exportAvatarCrop renders the copy off the main thread. The dismissed flag and the preparation
 * job stop a result from being delivered after the sheet closes.
 */
package com.zenmerex.app.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.attafitamim.krop.core.crop.AspectRatio
import com.attafitamim.krop.core.crop.CropState
import com.attafitamim.krop.core.crop.CropperStyle
import com.attafitamim.krop.core.crop.circleCropShape
import com.attafitamim.krop.core.crop.cropState
import com.attafitamim.krop.core.crop.cropperStyle
import com.attafitamim.krop.core.crop.rotRight
import com.attafitamim.krop.core.crop.flipHorizontal
import com.attafitamim.krop.core.crop.createResult
import com.attafitamim.krop.core.crop.getTransformedImageRect
import com.attafitamim.krop.core.crop.asMatrix
import com.attafitamim.krop.core.images.ImageBitmapSrc
import com.attafitamim.krop.core.utils.WheelZoomTrigger
import com.attafitamim.krop.core.utils.times
import com.attafitamim.krop.core.utils.wheelZoomConfig
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.people.prepareAvatar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.concurrent.CancellationException

/**
 * Created once on first use and shared by every avatar crop state and preview. It allows only the
 * circle shape and a 1:1 aspect, with no guidelines, no secondary handles and no auto-zoom, and it
 * turns on wheel zoom for any trigger.
 */
val avatarCropStyle: CropperStyle by lazy {
    val style = cropperStyle(
        touchRad = 24.dp,
        guidelines = null,
        secondaryHandles = false,
        shapes = listOf(circleCropShape),
        aspects = listOf(AspectRatio(1, 1)),
        autoZoom = false,
        wheelZoomConfig = wheelZoomConfig(true, WheelZoomTrigger.Any),
    )
    // Delegates everything to the built style except the crop frame drawing, which is replaced by
    // a thin white circle plus corner brackets.
    object : CropperStyle by style {
        override fun DrawScope.drawCropRect(region: Rect) {
            drawOval(Color.White, topLeft = region.topLeft, size = region.size, style = Stroke(width = 1.5.dp.toPx()))
            val corner = 14.dp.toPx()
            val stroke = 3.dp.toPx()
            // Visits all four corners of the region's bounding box. At each corner it draws one
            // horizontal and one vertical 14dp stroke pointing inward. For example, at the
            // right-top corner the horizontal stroke runs from right to right minus 14dp, and the
            // vertical one runs from top to top plus 14dp.
            listOf(region.left, region.right).forEach { x ->
                listOf(region.top, region.bottom).forEach { y ->
                    drawLine(Color.White, Offset(x, y), Offset(x + if (x == region.left) corner else -corner, y), strokeWidth = stroke)
                    drawLine(Color.White, Offset(x, y), Offset(x, y + if (y == region.top) corner else -corner), strokeWidth = stroke)
                }
            }
        }
    }
}

internal fun avatarCropState(image: ImageBitmap): CropState =
    cropState(ImageBitmapSrc(image)).also {
        it.setInitialState(avatarCropStyle)
        // With this off, the exported bitmap stays the full square region rather than being
        // clipped to the circle. The circle exists only in the preview overlay.
        it.clipResultToShape = false
    }

/**
 * Returns a separate state built from the same source, so the export works on the crop as it was
 * at tap time. The live state is left untouched.
 */
internal fun snapshotAvatarCrop(state: CropState): CropState {
    val exportState = cropState(state.src)
    exportState.transform = state.transform
    // Re-fits the live region as a square inside the copied transform's image bounds, instead of
    // copying the region unchanged.
    state.region.also(exportState::setAvatarSquare)
    exportState.clipResultToShape = false
    return exportState
}

/**
 * Runs on the Default dispatcher because rendering and preparing the bitmap are CPU work. Each
 * failure is raised as an IllegalStateException that carries a user-facing message, and the caller
 * shows that message.
 */
internal suspend fun exportAvatarCrop(frozen: CropState): ByteArray =
    withContext(Dispatchers.Default) {
        val source = frozen.createResult(IntSize(1600, 1600))
            ?: error("Не получилось обрезать фотографию")
        // The square region from setAvatarSquare should give a square result; this check rejects
        // anything else before it reaches prepareAvatar.
        check(source.width == source.height) { "Не получилось выбрать квадратный кадр" }
        prepareAvatar(source) ?: error("Не получилось подготовить фотографию")
    }

// Fits a square region around the requested center that stays inside the transformed image.
internal fun CropState.setAvatarSquare(requested: Rect) {
    // Bounds of the image after rotation and flip. The square is clamped against these bounds, not
    // against the raw source size.
    val image = getTransformedImageRect(transform, src.size)
    val maxSide = minOf(image.width, image.height)
    // Side is the shorter side of the request, limited to between 1 and the image's shorter side.
    // For a 1000×800 image and a 200×250 request, the side is 200.
    val side =
        minOf(
            requested.width,
            requested.height,
        ).coerceIn(1f, maxSide)
    // Centers the square on the request, then pushes it back inside the image. For an image
    // spanning x 0..1000 and a request centered at x 1000 with side 200, left is 900, which is
    // clamped to 800, so the square spans 800..1000.
    val left =
        (requested.center.x - side / 2f)
            .coerceIn(image.left, image.right - side)
    val top =
        (requested.center.y - side / 2f)
            .coerceIn(image.top, image.bottom - side)
    // The lock is cleared only for this assignment and then restored, so the square is set with
    // the lock off and the caller's lock setting is kept.
    val previousLock = aspectLock
    aspectLock = false
    region = Rect(left, top, left + side, top + side)
    aspectLock = previousLock
}

@Composable
private fun AvatarCropPreview(
    image: ImageBitmap,
    state: CropState,
    enabled: Boolean,
    modifier: Modifier,
) {
    // A new viewport is created whenever a different crop state is passed in.
    val viewport = remember(state) { AvatarCropViewport(state) }
    var canvas by remember { mutableStateOf(IntSize.Zero) }
    val margin = with(LocalDensity.current) { 24.dp.toPx() }
    // Re-fits the viewport whenever the canvas size changes or a rotate or flip changes the
    // transform.
    LaunchedEffect(canvas, state.transform) { viewport.fit(canvas, margin) }
    Canvas(
        modifier
            .onSizeChanged { canvas = it }
            .pointerInput(viewport, enabled, margin) {
                if (enabled) {
                    awaitEachGesture {
                        avatarCropPreviewDrag(viewport, margin)
                    }
                }
            }.pointerInput(viewport, enabled) {
                if (enabled) awaitPointerEventScope { avatarCropPreviewZoomScroll(viewport) }
            },
    ) {
        drawRect(Color.Black)
        // The crop transform is applied first and the viewport matrix second, so rotation and flip
        // are baked into the image before it is placed on screen.
        withTransform({
            transform(state.transform.asMatrix(state.src.size) * viewport.view.matrix)
        }) {
            drawImage(image)
        }
        val frame = viewport.frame
        // Difference clipping darkens everything outside the circular frame and leaves the inside
        // uncovered.
        clipPath(circleCropShape.asPath(frame), clipOp = ClipOp.Difference) {
            drawRect(avatarCropStyle.overlayColor)
        }
        // Draws the overridden circle and corner brackets from avatarCropStyle on top of the
        // overlay.
        with(avatarCropStyle) { drawCropRect(frame) }
    }
}

@Composable
internal fun AvatarCropSheet(
    load: suspend () -> ImageBitmap,
    onDismiss: () -> Unit,
    onCropped: (ByteArray) -> Unit,
) {
    // Every piece of sheet state is keyed on load, so passing a new loader resets the image,
    // errors, retry count and preparation.
    var image by remember(load) { mutableStateOf<ImageBitmap?>(null) }
    var loadFailure by remember(load) { mutableStateOf<String?>(null) }
    var retry by remember(load) { mutableStateOf(0) }
    var preparing by remember(load) { mutableStateOf(false) }
    var dismissed by remember(load) { mutableStateOf(false) }
    var preparation by remember(load) { mutableStateOf<Job?>(null) }
    // When the sheet leaves composition, this marks it dismissed and cancels any running export,
    // so onCropped is not called afterwards.
    DisposableEffect(load) {
        onDispose {
            dismissed = true
            preparation?.cancel()
        }
    }
    val scope = rememberCoroutineScope()
    // A crop state exists only once an image has loaded, and a new image gets a new state. The
    // image!! further down depends on this.
    val crop = image?.let { remember(it) { avatarCropState(it) } }
    // Incrementing retry restarts this effect. Clearing loadFailure first brings the progress
    // indicator back during the new attempt.
    LaunchedEffect(load, retry) {
        loadFailure = null
        try {
            image = withContext(Dispatchers.IO) { load() }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            loadFailure = ErrorText.of(cause, "Не получилось открыть фотографию")
        }
    }
    // Shared by the sheet's own dismiss action and the cancel button. Marking the sheet dismissed
    // before cancelling drops any result that is already in flight.
    fun cancelSheet() {
        dismissed = true
        preparation?.cancel()
        onDismiss()
    }
    AdaptiveSheet(::cancelSheet, true) {
        AppText(
            "Выбрать кадр",
            Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            style = MaterialTheme.typography.titleLarge,
        )
        Box(
            Modifier.fillMaxWidth().weight(1f, fill = false).heightIn(min = 180.dp, max = 440.dp).clipToBounds(),
            Alignment.Center,
        ) {
            if (crop != null) {
                val loaded = image!!
                AvatarCropPreview(
                    loaded,
                    crop,
                    enabled = !preparing,
                    modifier = Modifier
                        .fillMaxSize()
                        .semantics {
                            contentDescription = "Область обрезки фотографии"
                        },
                )
            } else if (loadFailure == null) {
                LateProgress()
            }
        }
        crop?.let {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                IconButton({ it.rotRight() }, enabled = !preparing) { AppText("↻") }
                IconButton({ it.flipHorizontal() }, enabled = !preparing) { AppText("⇄") }
            }
        }
        loadFailure?.let {
            AppText(it, Modifier.padding(horizontal = 20.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.error)
        }
        // Retry is offered only for load failures. Export errors also write to loadFailure, but at
        // that point an image already exists, so no retry button appears.
        if (image == null && loadFailure != null) {
            TextButton({ retry++ }, Modifier.align(Alignment.CenterHorizontally)) { AppText("Повторить") }
        }
        FlowRow(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.End,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            TextButton(::cancelSheet) { AppText("Отмена") }
            // Guards ignore repeated taps while preparing, and taps after dismissal. The snapshot
            // is taken before preparing is set, so the export uses the crop as it was at the
            // moment of the tap.
            Button(
                onClick = {
                    if (preparing || dismissed) return@Button
                    if (crop == null) return@Button
                    val frozen = snapshotAvatarCrop(crop)
                    preparing = true
                    loadFailure = null
                    preparation = scope.launch {
                        try {
                            val bytes = exportAvatarCrop(frozen)
                            // Checked again after the export finishes, because the sheet may have
                            // been dismissed while the bytes were being prepared.
                            if (!dismissed) onCropped(bytes)
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (cause: Exception) {
                            // Export failures reuse the error text area below the preview.
                            loadFailure = ErrorText.of(cause, "Не получилось подготовить фотографию")
                        } finally {
                            // Runs on success, failure and cancellation alike, so the controls
                            // become enabled again in every case.
                            preparing = false
                        }
                    }
                },
                enabled = crop != null && !preparing,
            ) {
                AppText(if (preparing) "Подготавливаю…" else "Установить фотографию")
            }
        }
    }
}
