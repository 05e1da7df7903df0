/*
 * Exports the frozen crop state to bytes and passes them to onCropped unless the sheet was
 * cancelled meanwhile. Other failures become an error message, and busy is cleared in every case.
 */
package com.zenmerex.app.ui.common

import androidx.compose.runtime.MutableState

import com.attafitamim.krop.core.crop.CropState
import com.zenmerex.app.core.net.ErrorText

import java.util.concurrent.CancellationException

private suspend fun avatarCropSheetExport(
    frozen: CropState,
    onCropped: (ByteArray) -> Unit,
    cancelled: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val bytes = exportAvatarCrop(frozen)
        if (!cancelled.value) onCropped(bytes)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as an error.
        throw e
    } catch (e: Exception) {
        error.value = ErrorText.of(e, "\u041d\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u0438\u0442\u044c \u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u044e")
    } finally {
        busy.value = false
    }
}
