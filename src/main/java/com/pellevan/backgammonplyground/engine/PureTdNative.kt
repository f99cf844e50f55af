/*
 * Declares the JNI entry points of a native engine as static functions, along with helpers that
 * load the library and find its data directory. nativeOpen returns a Long handle that the
 * handle-taking functions receive and nativeClose takes back. The external functions can be called
 * only after load has brought a library that provides them into the JVM.
 */
package com.pellevan.backgammonplyground.engine

import java.io.File

object PureTdNative {
    @JvmStatic
    external fun nativeOpen(cubeless: String, cubeful: String, bearoffCache: String?, threads: Int): Long

    @JvmStatic external fun nativeClose(handle: Long)

    @JvmStatic external fun nativeShare(handle: Long, threads: Int): Long

    @JvmStatic external fun nativeSetThreadNice(nice: Int): Int

    @JvmStatic external fun nativeSetThreads(handle: Long, threads: Int)

    /** Cancels a running [nativeBench]. */
    @JvmStatic external fun nativeBenchCancel()

    @JvmStatic external fun nativeSetStop(handle: Long, stop: Boolean)

    @JvmStatic external fun nativeHasBearoff(handle: Long): Boolean

    @JvmStatic
    external fun nativePostProbs(
        handle: Long, states: IntArray, plies: Int, matchWeights: FloatArray?
    ): FloatArray?

    @JvmStatic
    external fun nativeCube(
        handle: Long, state: IntArray, plies: Int,
        owner: Int, jacoby: Boolean
    ): FloatArray?

    @JvmStatic
    external fun nativeCubeTree(
        handle: Long, state: IntArray, levels: Int, matchWeights: FloatArray?
    ): FloatArray?

    @JvmStatic
    external fun nativeCubeTreeStates(
        handle: Long, state: IntArray, levels: Int, matchWeights: FloatArray?,
        statesOut: IntArray
    ): FloatArray?

    @JvmStatic
    external fun nativePlay(
        handle: Long, io: IntArray, d1: Int, d2: Int, matchWeights: FloatArray?,
        out: FloatArray
    ): Int

    /**
     * Unlike the evaluation calls above, this takes no handle.
     */
    @JvmStatic
    external fun nativeLegalStates(state: IntArray, d1: Int, d2: Int): IntArray?

    @JvmStatic
    external fun nativeBench(
        handle: Long, kind: Int, plies: Int, within: Float,
        n: Int, threads: Int, budgetMs: Double
    ): DoubleArray?

    fun load(libraryPath: String? = null) {
        // Loading is handed to EngineFiles, with libraryPath left null by default.
        EngineFiles.load(libraryPath)
    }

    /**
     * Resolves the "puretd" data directory through EngineFiles.
     */
    fun files(): File = EngineFiles.dataDir("puretd")
}
