/*
 * Holds constant build labels; VERSION_NAME is the one shown in the log's start line and in the
 * report mail's subject and body.
 */
package com.pellevan.backgammonplyground

/** Single source of truth for the build label. */
object BuildConfig {
    const val VERSION_NAME = "0.5.1 (A0.10.9)"

    const val VERSION_CODE    = 1
    const val BUILD_LABEL     = "A0.10.9"
    const val ANDROID_COMMIT  = "f67c8ba"
    const val DEBUG           = false
    // Graphics-code stamp.
    const val GPU_CODE        = "1466371b52f7"
    // pureTD revision and its commit date.
    const val PURETD_VERSION  = "8761df7 (2026-12-03)"
}
