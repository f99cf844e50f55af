/*
 * Declares the single bundled TrueType font as a lazy resource and registers it by name for the
 * font lookup map.
 */
@file:OptIn(InternalResourceApi::class)

package com.pellevan.backgammonplyground.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/com.pellevan.backgammonplyground.generated.resources/"

@ResourceContentHash(623585771)
internal val Res.font.archivo_extrabold: FontResource by lazy {
      // The id carries a "font:" prefix, while the collector keys the map by the bare name.
      FontResource("font:archivo_extrabold", setOf(
        ResourceItem(setOf(), "${MD}font/archivo_extrabold.ttf", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("archivo_extrabold", Res.font.archivo_extrabold)
}
