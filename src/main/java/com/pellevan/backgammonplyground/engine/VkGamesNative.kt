/*
 * Binds the vkgames native library through JNI and records whether loading it worked. load and
 * loadFrom share the loaded and loadError state under the object's lock. The native functions pass
 * around a Long handle from nativeOpen that nativeClose ends.
 */
package com.pellevan.backgammonplyground.engine

/** JNI bindings to the vkgames native library. */
object VkGamesNative {

    /**
     * Null means no load has been tried yet; load then returns the cached true or false without
     * retrying.
     */
    @Volatile private var loaded: Boolean? = null
    @Volatile var loadError: String? = null
        private set

    /** Loads the native library once through EngineFiles; false (reason in
        [loadError]) if loading failed. */
    @Synchronized
    fun load(): Boolean {
        loaded?.let { return it }
        val ok = runCatching { EngineFiles.loadVkGames() }
            .onFailure { loadError = it.toString() }.isSuccess
        loaded = ok
        return ok
    }

    /** Loads the native library from [path]; false (reason in [loadError])
        if loading failed. */
    @Synchronized
    fun loadFrom(path: String): Boolean {
        // This always attempts System.load and overwrites loaded, so a later load() returns this
        // result; loadError keeps the last failure even after a success.
        val ok = runCatching { System.load(path) }
            .onFailure { loadError = it.toString() }.isSuccess
        loaded = ok
        return ok
    }

    @JvmStatic external fun nativeOpen(
        net: String, bearoff: String,
        threads: Int, maxRows: Int,
        device: Int, fma: Boolean, cpu: Boolean
    ): Long

    @JvmStatic external fun nativeDevice(h: Long): String

    @JvmStatic external fun nativeStep(
        h: Long, states: IntArray, weights: FloatArray, dice: IntArray,
        n: Int
    ): FloatArray?

    @JvmStatic external fun nativeStats(h: Long): DoubleArray

    @JvmStatic external fun nativeClose(h: Long)

    @JvmStatic external fun nativeSelfTest(
        net: String, bearoff: String, device: Int
    ): String

    @JvmStatic external fun nativeSetTile(tile: String)
}
