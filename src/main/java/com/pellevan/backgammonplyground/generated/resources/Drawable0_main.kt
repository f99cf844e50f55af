/*
 * Declares the app's three PNG logos as lazily built drawable resources and registers them by name
 * for the drawable lookup map. Each property pairs a "drawable:" id with one file path under the
 * shared resources prefix, and the collector at the end gathers all three.
 */
@file:OptIn(InternalResourceApi::class)

package com.pellevan.backgammonplyground.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Must match the prefix Res uses in readBytes and getUri, or these paths would point at a
 * different directory.
 */
private const val MD: String = "composeResources/com.pellevan.backgammonplyground.generated.resources/"

/**
 * The annotation's number is treated as opaque and is not read anywhere in the code here.
 */
@ResourceContentHash(-1837491882)
internal val Res.drawable.bold_blot_logo_dark: DrawableResource by lazy {
      // One ResourceItem with an empty qualifier set means the same PNG serves every
      // configuration; the two -1 values ask for the whole file instead of an offset and size
      // window.
      DrawableResource("drawable:bold_blot_logo_dark", setOf(
        ResourceItem(setOf(), "${MD}drawable/bold_blot_logo_dark.png", -1, -1),
      ))
    }

@ResourceContentHash(2012102927)
internal val Res.drawable.bold_blot_logo_light: DrawableResource by lazy {
      DrawableResource("drawable:bold_blot_logo_light", setOf(
        ResourceItem(setOf(), "${MD}drawable/bold_blot_logo_light.png", -1, -1),
      ))
    }

@ResourceContentHash(816897441)
internal val Res.drawable.plyground_logo: DrawableResource by lazy {
      DrawableResource("drawable:plyground_logo", setOf(
        ResourceItem(setOf(), "${MD}drawable/plyground_logo.png", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("bold_blot_logo_dark", Res.drawable.bold_blot_logo_dark)
  map.put("bold_blot_logo_light", Res.drawable.bold_blot_logo_light)
  map.put("plyground_logo", Res.drawable.plyground_logo)
}
