/*
 * Nests one empty object per resource kind under Res and resolves relative paths by prefixing a
 * fixed composeResources folder before calling the Compose resource loaders.
 */
package net.dorlelio.frontend.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
internal object Res {
  @OptIn(InternalResourceApi::class)
  internal object drawable

  @OptIn(InternalResourceApi::class)
  internal object font

  @OptIn(InternalResourceApi::class)
  internal object string

  @OptIn(InternalResourceApi::class)
  internal object plurals

  @OptIn(InternalResourceApi::class)
  internal object array

  /**
   * Suspends, so call it from a coroutine; path is appended as given, with no separator added.
   */
  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/net.dorlelio.frontend.generated.resources/" + path)

  @OptIn(InternalResourceApi::class)
  public fun getUri(path: String): String =
    getResourceUri("composeResources/net.dorlelio.frontend.generated.resources/" + path)
}
