/*
 * Exposes one read-only map per resource kind held by Res, keyed by resource name. Each map is
 * created once, on first access, and as written starts empty, so a lookup by any name returns
 * null.
 */
package jalvilor.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The lazy delegate is top-level, so every read of this extension returns the same map instance.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    LinkedHashMap<String, DrawableResource>()
}

/**
 * LinkedHashMap keeps entries in insertion order, so iterating follows the order in which keys
 * were added.
 */
internal val Res.allStringResources: Map<String, StringResource> by lazy {
    LinkedHashMap<String, StringResource>()
}

internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    LinkedHashMap<String, StringArrayResource>()
}

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    LinkedHashMap<String, PluralStringResource>()
}

internal val Res.allFontResources: Map<String, FontResource> by lazy {
    LinkedHashMap<String, FontResource>()
}
