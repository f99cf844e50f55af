/*
 * Acts as the entry point for the generated resources, turning relative paths into packaged
 * resource paths for byte reads and URIs.
 */
package com.pellevan.backgammonplyground.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
internal object Res {
  /**
   * Reads the bytes of the resource file at [path], relative to the generated resources directory.
   */
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/com.pellevan.backgammonplyground.generated.resources/$path")

  /**
   * Returns the URI of the resource file at [path]; see [readBytes].
   */
  public fun getUri(path: String): String =
      getResourceUri("composeResources/com.pellevan.backgammonplyground.generated.resources/$path")

  /**
   * These empty objects serve only as receivers for the extension properties, as in
   * Res.drawable.plyground_logo or Res.font.archivo_extrabold.
   */
  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
