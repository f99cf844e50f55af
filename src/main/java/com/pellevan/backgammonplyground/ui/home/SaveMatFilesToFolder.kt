package com.pellevan.backgammonplyground.ui.home

import com.pellevan.backgammonplyground.ui.review.MatFiles

import java.io.File

/**
 * Saves [files] into [dir] and returns the count that [MatFiles.saveToFolder] reports.
 */
fun saveMatFilesToFolder(dir: File, files: List<Pair<String, String>>): Int =
        MatFiles.saveToFolder(dir, files)
