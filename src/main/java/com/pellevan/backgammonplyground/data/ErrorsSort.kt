/*
 * SPLIT separates checker-play and cube positions into two folders; NO_FOLDER uses none.
 */
package com.pellevan.backgammonplyground.data

/** How automatically added Errors positions are placed into folders. */
enum class ErrorsSort(val label: String) {
    NO_FOLDER("No folder"),
    SPLIT("Checker and Cube folders"),
}
