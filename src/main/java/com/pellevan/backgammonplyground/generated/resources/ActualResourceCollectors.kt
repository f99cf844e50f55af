/*
 * Builds lookup maps from bare resource name to resource, one per Compose resource type, each on
 * first read. The drawable and font maps are filled by the collector functions in their own files,
 * while the string, string-array and plural maps are returned empty.
 */
@file:OptIn(InternalResourceApi::class)

package com.pellevan.backgammonplyground.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * by lazy builds the map once, with the default synchronized lazy, and exposes it only as a
 * read-only Map.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    val map = mutableMapOf<String, DrawableResource>()
    // Fills keys such as "plyground_logo", which also forces each drawable's own lazy property.
    _collectMainDrawable0Resources(map)
    return@lazy map
}

internal val Res.allStringResources: Map<String, StringResource> by lazy {
    val map = mutableMapOf<String, StringResource>()
    return@lazy map
}

internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    val map = mutableMapOf<String, StringArrayResource>()
    return@lazy map
}

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    val map = mutableMapOf<String, PluralStringResource>()
    return@lazy map
}

internal val Res.allFontResources: Map<String, FontResource> by lazy {
    val map = mutableMapOf<String, FontResource>()
    // Adds "archivo_extrabold", creating that font resource if it was not read before.
    _collectMainFont0Resources(map)
    return@lazy map
}
