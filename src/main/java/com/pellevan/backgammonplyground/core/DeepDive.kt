/*
 * Plans and grades what-if variants of a study position. Each Change expands into a list of Steps,
 * and raw walks the cartesian product of those lists. It applies each combination to the base in
 * checker, score, cube order, runs settled after every step, drops combinations that fail or that
 * a step's check rejects, and stops at MAX_VERSIONS. plan then renumbers coordinates over the
 * steps actually reached. The cube helpers compare CubeEval equities to name the best action, its
 * runner-up and its margin. mwc turns equity into a match winning chance, while isLegal and
 * playLoss match moves by the board they produce.
 */
package com.pellevan.backgammonplyground.core

import kotlin.math.abs

/**
 * Variant planning for Deep dive: board edits, score-state steps, cube steps, and the cartesian matrix
 * that expands them into concrete [Version]s, plus the cube verdict helpers used to grade them.
 */
object DeepDive {

    /** Maximum versions generated from any combination of changes. */
    const val MAX_VERSIONS = 100
    /** Maximum candidate moves / cube states tracked at once. */
    const val MAX_TRACKED = 4
    /** Equity tie tolerance. */
    const val TIE = 0.0005f
    /** Highest away-score a score change can start from. */
    const val MAX_AWAY = 25

    // ===== board =====

    /** The point number (1–24) a player sees for board index [i]. */
    fun shown(player: Int, i: Int): Int = (if (player == 0) i else 23 - i) + 1

    /** Move `n` checkers by editing the board directly: no rules beyond "captures are forbidden". */
    fun moveChecker(board: Board, player: Int, from: Int, to: Int, n: Int = 1): Board? {
        // Rejects indices outside 0..23, so slot 24 of the side arrays can never be a source or
        // target, and rejects moving more checkers than stand on from.
        if (from !in 0..23 || to !in 0..23 || board.count(player, from) < n) return null
        // A same-point move returns the board unchanged, but only after the count check has
        // passed.
        if (from == to) return board
        val opp = Player.other(player)
        // The opponent's indices are mirrored, so landing on index to is checked against opponent
        // index 23 - to (for example, to = 5 checks opponent index 18). Any opponent checker
        // there, even a single one, blocks the move.
        if (board.count(opp, 23 - to) > 0) return null   // a mirrored hit would be a capture
        // All 25 slots of both sides are copied so the side that doesn't move, and slot 24, pass
        // through unchanged into the new board.
        val h = IntArray(25) { board.count(0, it) }
        val c = IntArray(25) { board.count(1, it) }
        // Only the mover's array changes, and the earlier count check keeps it from going
        // negative.
        if (player == 0) { h[from] -= n; h[to] += n } else { c[from] -= n; c[to] += n }
        return Board.fromSides(h, c)
    }

    /** The mover's open points (0-based, high-to-low). */
    fun openPoints(board: Board, player: Int) =
        (23 downTo 0).filter { board.count(Player.other(player), 23 - it) == 0 }

    /** Why a change can't be planned yet, or null when it can. */
    fun problem(base: StudyPosition, change: Change): String? = when (change) {
        is Change.Checkers -> when {
            change.slots.isEmpty() -> "Tap a checker on the board."
            // A slot with fewer than two target points would give its axis at most one value, so
            // there would be nothing to compare.
            change.slots.any { it.targets.size < 2 } -> "Tap the points the checkers may stand on."
            else -> null
        }
        is Change.Score -> when {
            // Score steps rewrite match scores, so they need a match length; scoreSteps returns
            // nothing for an unlimited game.
            base.setup.matchLength == 0 -> "An unlimited game has no score. Set a match length in Analyze Position."
            // The message depends on deadAtOne: for the doubler of a cube position the 1-away
            // steps are always dropped, so only starting higher helps.
            steps(base, change).isEmpty() -> if (deadAtOne(base, change.player))
                "The doubler has no cube at 1-away: turn on Pre-Crawford and start from 2-away or more."
            else "Turn on Pre-Crawford, or reach 1-away with the Crawford game or post-Crawford."
            else -> null
        }
        // This matches cubeSteps, which offers no cube states in the Crawford game.
        Change.Cube -> if (base.setup.matchLength > 0 && base.setup.crawford)
            "No cube in the Crawford game." else null
    }

    // ===== steps =====

    /** Every value one change can take. */
    fun steps(base: StudyPosition, change: Change, deadScores: Boolean = false): List<Step> = when (change) {
        is Change.Checkers -> checkerSteps(base, change.slots)
        is Change.Score -> scoreSteps(base, change, deadScores)
        // deadScores only affects score changes; checker and cube steps ignore it.
        Change.Cube -> cubeSteps(base)
    }

    // ===== cartesian matrix =====

    /** Size of the full cartesian product of the changes' steps, computed before any matrix is walked. */
    fun planned(base: StudyPosition, changes: List<Change>): Int {
        // Repeats raw's normalisation, turning money off when there are exactly two Score changes.
        // It always uses deadScores = false and ignores failed applies, failed checks and
        // MAX_VERSIONS, so the count is an upper bound on what plan yields.
        val axes = changes.map { steps(base, if (changes.count { c -> c is Change.Score } == 2 && it is Change.Score) it.copy(money = false) else it) }
        // The product starts at 1, so any empty axis makes it 0, and an empty change list gives 1
        // even though raw returns no versions; for example, 3 checker steps and 5 score steps give
        // 15.
        return axes.fold(1) { acc, s -> acc * s.size }
    }

    /**
     * The 1-away Crawford score step is offered only for checker positions, unless deadScores is
     * set.
     */
    fun hasCrawfordSteps(base: StudyPosition) = base.isChecker

    /** The doubler's index: the opponent when the base is doubled, otherwise you. */
    fun doubler(base: StudyPosition): Int = if (base.doubled) 1 else 0

    /** Whether [player] is the doubler of a cube position, whose 1-away scores are left out. */
    fun deadAtOne(base: StudyPosition, player: Int) = !base.isChecker && player == doubler(base)

    /** Score-state steps for the change's player, from its start away-score down to its end one.
     *  Each row is written from your view ("You 8-away, opponent 9-away").
     *  [deadScores] keeps the 1-away steps the doubler would otherwise lose. */
    private fun scoreSteps(base: StudyPosition, change: Change.Score, deadScores: Boolean): List<Step> {
        // Every step label is computed from the base setup, but each apply reads the position it
        // is given.
        val s = base.setup
        val len = s.matchLength
        if (len == 0) return emptyList()
        val player = change.player
        val other = Player.other(player)
        val out = ArrayList<Step>()
        // A player's away count is the match length minus that player's score, read from whatever
        // position is being transformed.
        fun awayOf(p: StudyPosition, who: Int) = p.setup.matchLength - p.setup.score[who]
        // Adds one step putting player at away. crawfordRules true or false forces the Crawford
        // flag, and null leaves it as it is.
        fun add(away: Int, crawfordRules: Boolean?, s1: String) {
            // The label's match is stretched to at least away; with len 7 and away 9, base1 is 9.
            val base1 = maxOf(len, away)
            // The other player keeps their base distance. Example: len 7, score [2,3], player 0,
            // away 9 gives sc [0,5], that is 9-away against 4-away.
            val sc = s.score.toMutableList(); sc[player] = base1 - away; sc[other] = base1 - (len - s.score[other])
            val oa = listOf(base1 - sc[0], base1 - sc[1])
            // The Crawford/post-Crawford tag appears only when exactly one side is 1-away; 1-away
            // against 1-away gets no tag.
            val tag = if (oa.min() == 1 && oa.max() != 1)
                // A null crawfordRules falls back to the base's own Crawford flag for the tag.
                if (crawfordRules == true || (crawfordRules == null && s.crawford)) ", Crawford" else ", post-Crawford" else ""
            // A step is the base only if the match length and both scores are unchanged and any
            // forced Crawford flag equals the base's.
            val isBase = base1 == len && sc == s.score && (crawfordRules == null || crawfordRules == s.crawford)
            // The Crawford step needs the other player still above 1-away.
            val keep: (StudyPosition) -> Boolean = when (crawfordRules) {
                // This check runs on the finished version after settled, so a combination where
                // settled cleared the flag, or where the other player also reached 1-away, is
                // dropped.
                true -> { v -> v.setup.crawford && awayOf(v, other) > 1 }
                // The post-Crawford step is dropped if the finished version still carries the
                // Crawford flag.
                false -> { v -> !v.setup.crawford }
                null -> { _ -> true }
            }
            // Because apply reads p, a second Score change takes the other player's away count
            // from the position the first one already rewrote, so the two compose.
            out += Step("You ${oa[0]}-away, opponent ${oa[1]}-away$tag", s1, isBase, emptyList(), keep) { p ->
                if (p.setup.matchLength == 0) null else {
                    val m = p.setup.matchLength
                    val otherAway = m - p.setup.score[other]
                    // The match grows to fit the larger distance: m 7, away 9 and otherAway 4 give
                    // l 9, with scores 0 for player and 5 for other.
                    val l = maxOf(m, away, otherAway)
                    val sc2 = p.setup.score.toMutableList(); sc2[player] = l - away; sc2[other] = l - otherAway
                    p.copy(setup = p.setup.copy(matchLength = l, score = sc2, crawford = crawfordRules ?: p.setup.crawford))
                }
            }
        }
        // A from of 0 or less means starting at the match length, and the start is clamped to
        // 1..MAX_AWAY, so a from of 30 becomes 25.
        val hi = (if (change.from <= 0) len else change.from).coerceIn(1, MAX_AWAY)
        // to is clamped to 1..hi so the loop never runs upward: to 0 becomes 1, and a to above hi
        // becomes hi.
        val lo = change.to.coerceIn(1, hi)
        // Steps are listed from farthest away down to 1-away, which fixes their axis order and
        // chip order.
        for (away in hi downTo lo) {
            if (away > 1) {
                if (change.pre) add(away, null, "${away}a")
            } else if (deadScores || !deadAtOne(base, player)) {
                // The Crawford 1-away step needs hasCrawfordSteps as well unless deadScores is
                // set; the pre-Crawford check above skips 1-away entirely.
                if (change.crawford && (deadScores || hasCrawfordSteps(base))) add(1, true, "1a Crawford")
                if (change.post) add(1, false, "1a post")
            }
        }
        // The unlimited game is always last and never the base, because an unlimited base returned
        // early above.
        if (change.money) out += Step("Unlimited game", "$", false, emptyList()) { p ->
            p.copy(setup = p.setup.copy(matchLength = 0, score = listOf(0, 0), crawford = false))
        }
        return out
    }

    /**
     * Builds the cube axis: the centred state plus values 2, 4 and 8 for each allowed owner.
     */
    private fun cubeSteps(base: StudyPosition): List<Step> {
        val s = base.setup
        // The Crawford game gets no cube axis, which problem reports as a blocking reason.
        if (s.matchLength > 0 && s.crawford) return emptyList()
        // Players who may own a turned cube in this position.
        val owners = when {
            // A doubled base offers only opponent-owned cubes, a base without dice only your own,
            // and a rolled position both.
            base.doubled -> listOf(1)
            s.dice == null -> listOf(0)
            else -> listOf(0, 1)
        }
        // This gives 1 + 3 × owners states, so 4 steps for one owner and 7 for two.
        val states = listOf(CubeState()) + owners.flatMap { o -> listOf(2, 4, 8).map { CubeState(it, o) } }
        return states.map { c ->
            val (l, sh) = when (c.owner) {
                -1 -> "Cube centred" to "C"
                0 -> "You own the cube at ${c.value}" to "Y${c.value}"
                else -> "Opponent owns the cube at ${c.value}" to "O${c.value}"
            }
            // Any two centred states count as the base, whatever their value. apply returns null
            // for an owned cube once an earlier score step has made it a Crawford game, which
            // drops that combination.
            Step(l, sh, c == s.cube || (c.centred && s.cube.centred), emptyList()) { p ->
                if (p.setup.matchLength > 0 && p.setup.crawford && !c.centred) null
                else p.copy(setup = p.setup.copy(cube = c))
            }
        }
    }

    // ===== move tracking =====

    /** A tracked checker play or cube action. */
    sealed interface Tracked {
        data class Play(val move: Move) : Tracked
        data class Cube(val kind: DecisionKind) : Tracked
    }

    /** Whether a tracked play or cube action is legal in this position: the position's dice are the mover's. */
    fun isLegal(p: StudyPosition, t: Tracked): Boolean = when (t) {
        is Tracked.Play -> {
            // Without dice no play is ever legal.
            val d = p.dice
            if (d == null) false
            else {
                // Moves are generated only for side 0, so tracked plays are always your own.
                val legal = MoveGenerator.legalMoves(p.board, 0, d.d1, d.d2)
                // An empty move is legal only when every legal move is empty, including when the
                // list is empty.
                if (t.move.isEmpty()) legal.all { it.isEmpty() } // a dance stays legal while nothing can move
                else {
                    // Plays are compared by the board they produce, so the same play written in
                    // another order matches. A play whose apply throws counts as illegal.
                    val out = runCatching { p.board.applyMove(0, t.move) }.getOrNull()
                    out != null && legal.any { runCatching { p.board.applyMove(0, it) }.getOrNull() == out }
                }
            }
        }
        is Tracked.Cube -> {
            val s = p.setup
            val crawford = s.matchLength > 0 && s.crawford
            when (t.kind) {
                // Doubling needs no dice, no Crawford game, and a cube the doubler may turn; the
                // doubler is the opponent when the base is doubled.
                DecisionKind.DOUBLE, DecisionKind.NO_DOUBLE -> s.dice == null && !crawford && s.cube.canBeTurnedBy(doubler(p))
                // && binds tighter than ||, so take/pass is legal under a pending double, or
                // before a roll when you could turn the cube.
                DecisionKind.TAKE, DecisionKind.PASS -> !crawford && (p.doubled || s.dice == null && s.cube.canBeTurnedBy(0))
                // A beaver is legal only under a pending double outside the Crawford game.
                DecisionKind.BEAVER -> p.doubled && !crawford
                else -> false
            }
        }
    }

    /**
     * Equity lost by [kind] in [eval], or null when no cube is available for it. Without a pending double,
     * take and pass are graded against the optimal cube action.
     */
    fun cubeLoss(eval: CubeEval, kind: DecisionKind, beavers: Boolean, doubled: Boolean = true): Float? = when {
        // Without a pending double, take and pass are measured against the optimal action and
        // floored at zero. For example, optimal 0.50 and doubleTake 0.45 make TAKE lose 0.05.
        !doubled && (kind == DecisionKind.TAKE || kind == DecisionKind.PASS) -> {
            if (!eval.cubeAvailable) null
            else (eval.optimal - if (kind == DecisionKind.TAKE) eval.doubleTake else eval.doublePass).coerceAtLeast(0f)
        }
        // Double and no double need an available cube; every other kind goes to takeError with no
        // cubeAvailable check.
        kind == DecisionKind.DOUBLE || kind == DecisionKind.NO_DOUBLE -> {
            if (!eval.cubeAvailable) null
            else DecisionMath.doubleError(eval, kind == DecisionKind.DOUBLE, beavers)
        }
        else -> DecisionMath.takeError(eval, kind, beavers)
    }

    /** The best cube action within [scope], or null without a cube. */
    fun cubeVerdict(eval: CubeEval, scope: CubeScope, beavers: Boolean, doubled: Boolean): CubeBest? {
        if (!eval.cubeAvailable) return null
        return when (scope) {
            // The full scope passes doubled through, so DOUBLE_BEAVER is reachable only here.
            CubeScope.ALL -> cubeBest(eval, beavers, doubled)
            // Doubling wins only when it strictly beats noDouble. Otherwise a full verdict of
            // TOO_GOOD, computed without beavers or a pending double, is reported instead of
            // NO_DOUBLE.
            CubeScope.DOUBLE -> if (eval.noDouble < DecisionMath.afterDouble(eval, beavers)) CubeBest.DOUBLE
            else if (cubeBest(eval, false) == CubeBest.TOO_GOOD) CubeBest.TOO_GOOD
            else CubeBest.NO_DOUBLE
            // Beaver needs beavers on and doubleTake below both zero and doublePass. A tie between
            // take and pass goes to take.
            CubeScope.TAKE -> if (beavers && eval.doubleTake < 0f && eval.doubleTake < eval.doublePass) CubeBest.BEAVER
            else if (eval.doubleTake <= eval.doublePass) CubeBest.TAKE
            else CubeBest.PASS
        }
    }

    /** The doubler's and the taker's verdicts, or null without a cube. */
    fun cubeVerdicts(eval: CubeEval, beavers: Boolean, doubled: Boolean): Pair<CubeBest, CubeBest>? {
        // Both verdicts share the same cube check, so the pair is null exactly when no cube is
        // available.
        val double = cubeVerdict(eval, CubeScope.DOUBLE, beavers, doubled) ?: return null
        val answer = cubeVerdict(eval, CubeScope.TAKE, beavers, doubled) ?: return null
        return double to answer
    }

    /** How far the verdict in [scope] leads the next best choice. */
    fun cubeLead(eval: CubeEval, scope: CubeScope, beavers: Boolean, doubled: Boolean): Float? {
        val verdict = cubeVerdict(eval, scope, beavers, doubled) ?: return null
        // The doubling margin is the absolute gap between not doubling and the equity after
        // doubling.
        val doubling = abs(eval.noDouble - DecisionMath.afterDouble(eval, beavers))
        val (take, pass, beaver) = DecisionMath.responseEquities(eval, beavers)
        val answers = listOfNotNull(take, pass, beaver).sortedDescending()
        // The answer margin is the gap between the two highest response equities.
        val answer = answers[0] - answers[1]
        return when (scope) {
            // In the full scope, NO_DOUBLE depends only on the doubling margin and DOUBLE_BEAVER
            // only on the answer. The other verdicts rest on both choices, so the smaller margin
            // is used; doubling 0.08 and answer 0.03 give 0.03.
            CubeScope.ALL -> when (verdict) {
                CubeBest.NO_DOUBLE -> doubling
                CubeBest.DOUBLE_BEAVER -> answer
                else -> minOf(doubling, answer)
            }
            CubeScope.DOUBLE -> doubling
            CubeScope.TAKE -> answer
        }
    }

    /** The runner-up to the verdict in [scope]. */
    fun cubeNeighbour(eval: CubeEval, scope: CubeScope, beavers: Boolean, doubled: Boolean): CubeBest? {
        val verdict = cubeVerdict(eval, scope, beavers, doubled) ?: return null
        val doubling = abs(eval.noDouble - DecisionMath.afterDouble(eval, beavers))
        val (take, pass, beaver) = DecisionMath.responseEquities(eval, beavers)
        val ranked = listOfNotNull(
            CubeBest.TAKE to take,
            CubeBest.PASS to pass,
            beaver?.let { CubeBest.BEAVER to it },
        ).sortedByDescending { it.second }
        val answer = ranked[0].second - ranked[1].second
        // Pairs a double with the second-ranked response, which is the closest alternative when
        // doubling itself is right.
        val doubleThen = when (ranked[1].first) {
            CubeBest.TAKE -> CubeBest.DOUBLE_TAKE
            CubeBest.PASS -> CubeBest.DOUBLE_PASS
            else -> CubeBest.DOUBLE_BEAVER
        }
        return when (scope) {
            CubeScope.ALL -> when (verdict) {
                // The runner-up to not doubling is doubling, with the answer chosen as in
                // cubeBest: take when doubleTake ≤ doublePass.
                CubeBest.NO_DOUBLE -> if (eval.doubleTake <= eval.doublePass) CubeBest.DOUBLE_TAKE else CubeBest.DOUBLE_PASS
                CubeBest.DOUBLE_BEAVER -> doubleThen
                // TOO_GOOD's runner-up is double/pass when the doubling margin is the smaller one,
                // and double/take otherwise.
                CubeBest.TOO_GOOD -> if (doubling <= answer) CubeBest.DOUBLE_PASS else CubeBest.DOUBLE_TAKE
                else -> if (doubling <= answer) CubeBest.NO_DOUBLE else doubleThen
            }
            // In the double scope both NO_DOUBLE and TOO_GOOD have DOUBLE as runner-up.
            CubeScope.DOUBLE -> if (verdict == CubeBest.DOUBLE) CubeBest.NO_DOUBLE else CubeBest.DOUBLE
            CubeScope.TAKE -> ranked[1].first
        }
    }

    /** The full cube verdict, or null without a cube. */
    fun cubeBest(eval: CubeEval, beavers: Boolean, doubled: Boolean = false): CubeBest? {
        if (!eval.cubeAvailable) return null
        val after = DecisionMath.afterDouble(eval, beavers)
        return when {
            // Double/beaver is possible only with a pending double and beavers on, and it is
            // checked before every other case.
            doubled && beavers && eval.doubleTake < 0f && eval.doubleTake < eval.doublePass -> CubeBest.DOUBLE_BEAVER
            // Too good requires not doubling to be at least as good as doubling, pass preferred
            // over take, and noDouble strictly above doublePass.
            eval.noDouble >= after && eval.doublePass < eval.doubleTake && eval.noDouble > eval.doublePass -> CubeBest.TOO_GOOD
            // A tie between noDouble and after goes to not doubling.
            eval.noDouble >= after -> CubeBest.NO_DOUBLE
            // A tie between take and pass goes to take.
            eval.doubleTake <= eval.doublePass -> CubeBest.DOUBLE_TAKE
            else -> CubeBest.DOUBLE_PASS
        }
    }

    /**
     * One table is built on first use and kept for the object's lifetime.
     */
    private val met by lazy { MatchEquityTable() }

    /** Match winning chance for [equity] at the position's score and cube, or null in an unlimited game. */
    fun mwc(p: StudyPosition, equity: Float): Double? {
        val s = p.setup
        if (s.matchLength == 0) return null
        val a = s.matchLength - s.score[0]
        val b = s.matchLength - s.score[1]
        // The cube value is at least 1, so a zero-valued cube still counts as one point.
        val v = maxOf(1, s.cube.value)
        val win = met.after(a, b, s.crawford, v, 0)
        val lose = met.after(a, b, s.crawford, 0, v)
        // Equity is mapped linearly so that +1 gives win, −1 gives lose and 0 the midpoint. For
        // example, win 0.7, lose 0.3 and equity 0.5 give (0.2 + 1.0) / 2 = 0.6, and the result is
        // clamped to [0, 1].
        return ((equity * (win - lose) + win + lose) / 2).coerceIn(0.0, 1.0)
    }

    /** Equity lost by [move] against the best candidate, or null when it matches no candidate. */
    fun playLoss(a: CheckerAnalysis, board: Board, move: Move): Float? {
        // A move whose apply throws has no target and yields null.
        val target = runCatching { board.applyMove(0, move) }.getOrNull() ?: return null
        // The first candidate whose play reaches the same board is used, so notation and order
        // don't matter.
        val c = a.candidates.firstOrNull { runCatching { board.applyMove(0, it.move) }.getOrNull() == target }
            ?: return null
        // A candidate rated above bestEquity loses zero rather than a negative amount.
        return (a.bestEquity - c.equity).coerceAtLeast(0f)
    }

    // ===== matrix post-normalisation =====

    /** The versions for the given changes, numbered over the steps actually reached. */
    fun versions(base: StudyPosition, change: Change): List<Version> = versions(base, listOf(change))
    /**
     * Live versions never include the doubler's 1-away scores, because deadScores is false here.
     */
    fun versions(base: StudyPosition, changes: List<Change>): List<Version> = plan(base, changes, false).first

    /** Versions with coordinates renumbered over the reached steps of each axis, plus the chips of
     *  those reached steps per axis. */
    fun plan(base: StudyPosition, changes: List<Change>, deadScores: Boolean = false): Pair<List<Version>, List<List<String>>> {
        val (all, axes) = raw(base, changes, deadScores)
        // For each axis this collects the sorted distinct step indices that survived. For example,
        // reached steps 1, 3 and 4 give used [1,3,4], so raw coordinate 3 becomes 1.
        val used = axes.indices.map { d -> all.map { it.coords[d] }.toSortedSet().toList() }
        val versions = all.map { v -> v.copy(coords = v.coords.mapIndexed { d, i -> used[d].indexOf(i) }) }
        // The chips per axis are listed in the same renumbered order as the coordinates.
        return versions to axes.indices.map { d -> used[d].map { axes[d][it].short } }
    }

    private fun raw(base: StudyPosition, changes: List<Change>, deadScores: Boolean): Pair<List<Version>, List<List<Step>>> {
        // With two score changes, Unlimited is dropped from both.
        val dualScore = changes.count { it is Change.Score } == 2
        // Uses the same money rule as planned, so both agree on axis sizes.
        val norm = changes.map { if (dualScore && it is Change.Score) it.copy(money = false) else it }
        val axes = norm.map { steps(base, it, deadScores) }
        // No changes or any empty axis produce no versions, but the axes are still returned for
        // the caller.
        if (axes.isEmpty() || axes.any { it.isEmpty() }) return emptyList<Version>() to axes
        fun rank(c: Change) = when (c) { is Change.Checkers -> 0; is Change.Score -> 1; Change.Cube -> 2 }
        // Apply checker steps first, then score steps, then cube steps.
        val order = norm.indices.sortedBy { rank(norm[it]) }
        val out = mutableListOf<Version>()
        // The product is built by prepending from the last axis, so the first axis varies fastest:
        // sizes 2 and 3 give [0,0], [1,0], [0,1], [1,1], [0,2], [1,2]. The whole product is built
        // before the loop starts.
        for (c in axes.indices.reversed().fold(listOf(emptyList<Int>())) { acc, d -> acc.flatMap { r -> axes[d].indices.map { listOf(it) + r } } }) {
            var p: StudyPosition? = base
            // Steps run in rank order, while c stays indexed by original axis. A null from any
            // step or from settled ends the chain.
            for (d in order) p = p?.let { axes[d][c[d]].apply(it)?.let(::settled) }
            val sel = c.mapIndexed { d, i -> axes[d][i] }
            val v = p ?: continue
            // Checks see the finished position after every axis and settled, so a Crawford score
            // step can reject a cube or score change made alongside it.
            if (!sel.all { it.check(v) }) continue
            // Only checker steps mark spots on the board.
            val checkerSteps = changes.indices.filter { changes[it] is Change.Checkers }.map { sel[it] }
            // Score steps are summed up by one score line instead of their own labels.
            val label = (changes.indices.filter { norm[it] !is Change.Score }.map { sel[it].label } +
                listOfNotNull(if (norm.any { it is Change.Score }) scoreLabel(v) else null)).joinToString(" · ")
            // The chip keeps each score step's short form even though the label replaces those
            // steps with one score line.
            val chip = sel.joinToString(" · ") { it.short }
            // A version is the base only if every chosen step is; its coordinates stay raw here
            // until plan renumbers them.
            out += Version(v, label, chip, sel.all { it.isBase }, checkerSteps.flatMap { it.spots }, c)
            // Combinations past MAX_VERSIONS are dropped in product order, so the earlier values
            // of the fast-varying axes are the ones kept.
            if (out.size >= MAX_VERSIONS) break
        }
        return out to axes
    }

    /** The score line shown for a position. */
    fun scoreLabel(p: StudyPosition): String {
        val s = p.setup
        if (s.matchLength == 0) return "Unlimited game"
        val a = s.matchLength - s.score[0]; val o = s.matchLength - s.score[1]
        // Uses the same tag rule as scoreSteps: exactly one side is 1-away.
        val crawford = if (minOf(a, o) != 1 || maxOf(a, o) == 1) "" else if (s.crawford) ", Crawford" else ", post-Crawford"
        return "You $a-away, opponent $o-away$crawford"
    }

    /** Keeps the Crawford flag consistent with the score: it holds only with exactly one player at 1-away,
     *  and the Crawford game has a centred cube. */
    private fun settled(p: StudyPosition): StudyPosition {
        val s = p.setup
        // Unlimited or non-Crawford positions are never changed.
        if (s.matchLength == 0 || !s.crawford) return p
        // Counts how many players stand 1-away.
        val dead = s.score.count { s.matchLength - it == 1 }
        return when {
            // With none or both at 1-away the Crawford flag is cleared.
            dead != 1 -> p.copy(setup = s.copy(crawford = false))
            // A Crawford game with an owned cube gets the default CubeState() back.
            !s.cube.centred -> p.copy(setup = s.copy(cube = CubeState()))
            else -> p
        }
    }

    // ===== checker steps =====

    /** One step per combination of target points across the slots; combinations the board can't take
     *  are dropped. */
    private fun checkerSteps(base: StudyPosition, slots: List<Slot>): List<Step> {
        if (slots.isEmpty()) return emptyList()
        // Duplicate targets are removed, and targets are sorted from the highest index down, which
        // fixes step order.
        val singles = slots.map { it.copy(targets = it.targets.distinct().sortedDescending()) }
        var combos = listOf(emptyList<Int>())
        // Each slot multiplies the combinations, with the first slot varying slowest: targets
        // [5,3] and [10,8] give [5,10], [5,8], [3,10], [3,8].
        for (s in singles) combos = combos.flatMap { acc -> s.targets.map { acc + it } }
        val names = "ABCDEF"
        return combos.map { to ->
            val pts = singles.mapIndexed { i, s -> shown(s.player, to[i]) }
            val label = singles.singleOrNull()?.let {
                (if (it.player == 0) "Your" else "Opponent's") +
                    if (it.count == 1) " checker on ${pts[0]}" else " ${it.count} checkers on ${pts[0]}"
            } ?: pts.mapIndexed { i, pt -> "${names[i]} $pt" }.joinToString(" · ")
            // With several slots, the chip is the full lettered label.
            val short = singles.singleOrNull()?.let { pts[0].toString() } ?: label
            // The base is the combination where every slot stays on its from index. Spots are the
            // shown points minus one, so they are in the owner's orientation.
            Step(label, short, to == singles.map { it.from }, pts.map { it - 1 }) { p ->
                var b: Board? = p.board
                // Slots move in order on the evolving board, so a later slot sees earlier moves,
                // and any refused move makes the step null.
                singles.forEachIndexed { i, s -> b = b?.let { moveChecker(it, s.player, s.from, to[i], s.count) } }
                b?.let { p.copy(setup = p.setup.copy(board = it)) }
            }
        }.filter { it.apply(base) != null }
    }

    sealed interface Change {
        /** Checkers to move, one slot per checker group. */
        data class Checkers(val slots: List<Slot>) : Change
        /** Score states for [player], from [from] away (0 or less = the match length) down to [to] away.
         *  [money] adds the unlimited game; [pre], [crawford] and [post] pick which kinds of score
         *  states are offered. */
        data class Score(
            val player: Int, val from: Int = 0, val to: Int = 1,
            val money: Boolean = true,
            val pre: Boolean = true, val crawford: Boolean = true, val post: Boolean = true,
        ) : Change
        /** Every cube state the position allows. */
        data object Cube : Change
    }

    /**
     * The first five values are full verdicts, and DOUBLE, TAKE, PASS and BEAVER are single-scope
     * answers, matching CubeScope.verdicts.
     */
    enum class CubeBest(val label: String) {
        NO_DOUBLE("No double"),
        DOUBLE_TAKE("Double, take"),
        DOUBLE_PASS("Double, pass"),
        TOO_GOOD("Too good"),
        DOUBLE_BEAVER("Double, beaver"),
        DOUBLE("Double"),
        TAKE("Take"),
        PASS("Pass"),
        BEAVER("Beaver"),
    }

    enum class CubeScope(val label: String) {
        ALL("Full"),
        DOUBLE("Double / No double"),
        TAKE("Take / Pass");

        /**
         * These are the decision kinds offered for grading in each scope.
         */
        val kinds: List<DecisionKind>
            get() = when (this) {
                ALL -> listOf(DecisionKind.NO_DOUBLE, DecisionKind.TAKE, DecisionKind.PASS)
                DOUBLE -> listOf(DecisionKind.DOUBLE, DecisionKind.NO_DOUBLE)
                TAKE -> listOf(DecisionKind.TAKE, DecisionKind.PASS)
            }

        val verdicts: List<CubeBest>
            get() = when (this) {
                ALL -> listOf(CubeBest.NO_DOUBLE, CubeBest.DOUBLE_TAKE, CubeBest.DOUBLE_PASS, CubeBest.TOO_GOOD, CubeBest.DOUBLE_BEAVER)
                DOUBLE -> listOf(CubeBest.NO_DOUBLE, CubeBest.DOUBLE, CubeBest.TOO_GOOD)
                TAKE -> listOf(CubeBest.TAKE, CubeBest.PASS, CubeBest.BEAVER)
            }
    }

    /** [count] checkers of [player] on point index [from], which may move to any of [targets]. */
    data class Slot(val player: Int, val from: Int, val targets: List<Int>, val count: Int = 1)

    /** One reachable setting of a change. [label] is the full description and [short] the chip;
     *  [isBase] marks the base's own value of its axis; [spots] are the board points it marks;
     *  [check] validates the finished combination; [apply] returns null when the step can't be made. */
    class Step(
        val label: String,
        val short: String,
        val isBase: Boolean,
        val spots: List<Int>,
        val check: (StudyPosition) -> Boolean = { true },
        val apply: (StudyPosition) -> StudyPosition?,
    )

    /** A concrete matrix cell: the position plus the diff label under it in the grid. */
    data class Version(
        val position: StudyPosition, val label: String, val short: String, val isBase: Boolean,
        val spots: List<Int> = emptyList(),
        /** Index of the chosen step per axis. */
        val coords: List<Int> = emptyList(),
    )
}
