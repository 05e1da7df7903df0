/*
 * Entry point for resources: nested objects group the resource kinds, and readBytes and getUri
 * resolve a relative path under one fixed composeResources prefix.
 */
package latex.latex_renderer.generated.resources

import java.net.URISyntaxException
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
public object Res {
  public object drawable

  public object string

  public object array

  public object plurals

  public object font

  /**
   * Suspends while it reads the bytes. The path is appended to the prefix exactly as given, with
   * no separator added.
   */
  public suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/latex.latex_renderer.generated.resources/" + path)

  @Throws(URISyntaxException::class)
  public fun getUri(path: String): String =
    getResourceUri("composeResources/latex.latex_renderer.generated.resources/" + path)
}
