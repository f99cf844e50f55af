/*
 * Defines the fixed set of labels a decision can carry, each pairing a short display title with a
 * LabelGroup and a one-sentence description. Entries of one group are declared together, so
 * reordering them changes ordinal and the order of entries. The enum holds only text and grouping,
 * and the rules for when a label applies are not in it.
 */
package com.pellevan.backgammonplyground.core

/** Labels for decisions, each with a title, a group and a description. */
enum class AutoLabel(
    val title: String,
    val group: LabelGroup,
    val description: String,
) {
    /**
     * CHECKER and CUBE form the DECISION group, one for each kind of decision.
     */
    CHECKER("Checker", LabelGroup.DECISION, "A checker play."),
    CUBE("Cube", LabelGroup.DECISION, "A cube decision."),

    /**
     * The CUBE_SIDE pair separates the doubling side of a cube decision from the taking side.
     */
    DOUBLE_SIDE("Double/no double", LabelGroup.CUBE_SIDE,
        "The cube decision of the player on roll."),
    TAKE_SIDE("Take/pass", LabelGroup.CUBE_SIDE, "The answer to a double."),

    /**
     * By their descriptions CONTACT and RACE are complements, while BEAR_OFF depends only on the
     * deciding player's home board.
     */
    CONTACT("Contact", LabelGroup.POSITION, "The two sides can still hit each other."),
    RACE("Race", LabelGroup.POSITION, "The two sides can no longer hit each other."),
    BEAR_OFF("Bear-off", LabelGroup.POSITION, "All the deciding player's checkers are in their home board."),

    /**
     * In the GAME group, DMP's description also covers a 1-point match.
     */
    MONEY("Unlimited", LabelGroup.GAME, "An unlimited game."),
    MATCH("Match", LabelGroup.GAME, "A match game."),
    CRAWFORD("Crawford", LabelGroup.GAME, "The Crawford game."),
    POST_CRAWFORD("Post-Crawford", LabelGroup.GAME, "After the Crawford game: a player needs one point."),
    DMP("DMP", LabelGroup.GAME,
        "Double match point: both players need one point (a 1-point match too)."),

    /**
     * The SIZE entries carry only text. Blunders makes the actual test through Severity.
     */
    ERROR("Error", LabelGroup.SIZE, "A mistake of XG's error size."),
    BLUNDER("Blunder", LabelGroup.SIZE, "A mistake of XG's blunder size."),

    /**
     * The 145-pip figure lives only in this description, and nothing in the enum enforces it.
     */
    OPENING("Opening", LabelGroup.STAGE, "The first few moves: both pip counts are still 145 or more."),

    GAMMONISH("Gammonish", LabelGroup.STAKES,
        "Either side wins a gammon at least 20% of the time."),

    /**
     * Per their descriptions, each MISSED entry needs the mistake to be a blunder and the best
     * play to show the theme.
     */
    MISSED_HIT("Missed hit", LabelGroup.MISSED,
        "A blunder that did not hit when the best play hit, and no play without a hit was acceptable."),
    MISSED_POINT("Missed point", LabelGroup.MISSED,
        "A blunder that did not make a point when the best play made one, and no play without a point was acceptable."),
    MISSED_RUNNING("Missed running", LabelGroup.MISSED,
        "A blunder that left the checkers in the opponent's home board when the best play moved one out, and no play that stays was acceptable."),

    /**
     * The 0.10 margin against an average roll is description text only.
     */
    LUCKY("Lucky", LabelGroup.LUCK,
        "The roll played was lucky for the player who rolled it (0.10 or more better than an average roll)."),
    UNLUCKY("Unlucky", LabelGroup.LUCK,
        "The roll played was unlucky for the player who rolled it (0.10 or more worse than an average roll)."),

    /**
     * MINE and OPPONENTS form WHOSE. MARKED has a group of its own.
     */
    MINE("Mine", LabelGroup.WHOSE, "Your own mistake."),
    OPPONENTS("Opponent's", LabelGroup.WHOSE, "The opponent's mistake (imported matches)."),
    MARKED("Marked", LabelGroup.MARKED, "You marked it while playing."),

    ON_THE_BAR("On the bar", LabelGroup.THEMES, "The deciding player has a checker on the bar."),
    HIT("Hit", LabelGroup.THEMES, "The best play or the play made hits."),
    PRIME_VS_PRIME("Prime vs prime", LabelGroup.THEMES,
        "Both sides have a prime of four points or more."),
    HOLDING("Holding game", LabelGroup.THEMES,
        "A side behind in the race holds one anchor high in the opponent's board."),
    BACKGAME("Backgame", LabelGroup.THEMES,
        "A side far behind in the race holds two or more points in the opponent's board."),

    // The quiz's trend labels, comparing the last two answers.
    IMPROVED("Improved", LabelGroup.TREND, "The last quiz answer was better than the one before."),
    /**
     * SAME and WELL_DONE both describe an answer as good as the one before. WELL_DONE adds that
     * the answer was right.
     */
    SAME("Same", LabelGroup.TREND, "The last quiz answer was as good as the one before."),
    WORSE("Worse", LabelGroup.TREND, "The last quiz answer was worse than the one before."),
    WELL_DONE("Well done", LabelGroup.TREND, "The last quiz answer was right, and as good as the one before."),
}
