/*
 * Anchors every resource accessor: the nested objects are empty receivers for extension properties
 * such as Res.font.katex_main_regular. The two functions resolve a path relative to this module's
 * resource root.
 */
@file:OptIn(InternalResourceApi::class)

package com.hrm.latex.fonts.katex.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  public object array

  public object drawable

  public object font

  public object plurals

  public object string

  /**
   * Suspends while reading; path is relative, e.g. font/katex_ams_regular.ttf.
   */
  @ExperimentalResourceApi
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/com.hrm.latex.fonts.katex.resources/${path}")

  public fun getUri(path: String): String = getResourceUri("composeResources/com.hrm.latex.fonts.katex.resources/${path}")
}
