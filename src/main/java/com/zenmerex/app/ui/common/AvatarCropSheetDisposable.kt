/*
 * On dispose, it flags the sheet as cancelled and cancels any running export job, so a late export
 * result is not passed to onCropped.
 */
package com.zenmerex.app.ui.common

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

private class AvatarCropSheetDisposable(
    private val cancelled: MutableState<Boolean>,
    private val exportJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        cancelled.value = true
        exportJob.value?.cancel()
    }
}
