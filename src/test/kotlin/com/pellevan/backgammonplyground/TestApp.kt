package com.pellevan.backgammonplyground

/**
 * The one PlyGroundApp of a test run, on the test data folder: its settings store may be opened
 * only once in a process, so every test that needs the app takes this one.
 */
object TestApp {
    val app: PlyGroundApp by lazy { PlyGroundApp() }
}
