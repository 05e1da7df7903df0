/*
 * Declares the file, photo, camera and saved-file actions that each platform implements.
 */
package com.zenmerex.app.ui.people

import java.io.File

interface PeoplePicker {
  fun pickFiles()
  fun pickPhotos()
  fun takePhoto()
  val hasCamera: Boolean
  val spool: File
  val opened: File
  /**
   * These four defaults just return false, so implementers may leave them out.
   */
  fun savedExists(handle: String): Boolean = false
  fun openSaved(handle: String, mime: String): Boolean = false
  fun revealSaved(handle: String): Boolean = false
  fun pasteFromClipboard(onNotice: (String) -> Unit): Boolean = false
}
