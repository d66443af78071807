/*
 * Groups resource kinds as nested objects and resolves raw files by a relative path under one
 * fixed directory prefix.
 */
package jalvilor.composeapp.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
object Res {
    object drawable
    object string
    object array
    object plurals
    object font

    /**
     * The path is appended straight after the prefix's trailing slash, so it should be relative
     * and not start with a slash.
     */
    suspend fun readBytes(path: String): ByteArray =
        readResourceBytes("composeResources/jalvilor.composeapp.generated.resources/" + path)

    /**
     * Uses the same prefix as readBytes, so a path that works for one works for the other; it
     * returns a URI string without loading the file and does not suspend.
     */
    fun getUri(path: String): String =
        getResourceUri("composeResources/jalvilor.composeapp.generated.resources/" + path)
}
