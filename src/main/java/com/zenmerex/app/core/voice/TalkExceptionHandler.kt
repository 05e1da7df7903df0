package com.zenmerex.app.core.voice

import com.zenmerex.app.core.AppLog

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/** Logs an exception that a job of the talk did not catch. */
internal class TalkExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
  CoroutineExceptionHandler {
  override fun handleException(context: CoroutineContext, exception: Throwable) {
    // Only logs, so an uncaught failure in a talk job never reaches the thread's default handler.
    AppLog.w("Talk", "a job of the talk broke", exception)
  }
}
