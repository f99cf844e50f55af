package com.pellevan.backgammonplyground.data

/** How long the CPU's move arrows stay showing. */
enum class CpuArrows(val label: String) {
    /** Stays until my move. */
    UNTIL_MOVE("Until my move"),

    /** Shown for one second. */
    ONE_SECOND("1 second"),

    /** Not shown at all. */
    OFF("Off"),
}
