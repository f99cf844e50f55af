/*
 * Turns a DeepDiveState into a serializable snapshot and back, storing one JSON file per set id in
 * the "deepdive" data folder. Enums are saved as their names and depths as their codes. On load,
 * each saved piece is rebuilt by its own method: tracked entries, dims, results, base position and
 * engine kind. Saves with rules 1 hold their results in version order and are read by index. Older
 * saves are lined up by matching each version's position against a fresh plan.
 */
package com.pellevan.backgammonplyground.ui.deepdive

import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.DataDirs
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.DeepDive
import com.pellevan.backgammonplyground.core.EngineKind
import com.pellevan.backgammonplyground.core.Move
import com.pellevan.backgammonplyground.core.PositionAnalysis
import com.pellevan.backgammonplyground.core.PositionIds
import com.pellevan.backgammonplyground.core.StudyPosition
import com.pellevan.backgammonplyground.data.appJson
import java.io.File
import kotlinx.serialization.Serializable

/** A deep dive kept with a set as a JSON file: origin position, tracked line,
 *  dimensions, engine settings and the results shown per version. */
@Serializable
data class DiveSave(
    val xgid: String,
    val doubled: Boolean,
    val beavers: Boolean,
    /** tracked line: a move or a cube kind per entry, null where nothing is tracked */
    val tracked: List<SavedTracked?>,
    val dims: List<SavedDim>,
    val engine: String? = null,
    val checker: Int? = null,
    val cube: Int? = null,
    val primary: Int = 0,
    val results: List<SavedResult?> = emptyList(),
    /** 0 = results lined up with the plan's versions;
     *  1 and up = results stored in version order */
    val rules: Int = 0,
) {
    /**
     * Each entry keeps either a move or a cube kind's name; of sets only one, and a null entry
     * means nothing is tracked at that step.
     */
    @Serializable
    data class SavedTracked(
        val move: Move? = null,
        val cube: String? = null,
    ) {
        /**
         * If both fields were ever set, the move wins.
         */
        fun tracked(): DeepDive.Tracked? = when {
            move != null -> DeepDive.Tracked.Play(move)
            // A name that no DecisionKind has gives null instead of throwing, so that entry reads
            // back as untracked.
            cube != null -> runCatching { DeepDive.Tracked.Cube(DecisionKind.valueOf(cube!!)) }.getOrNull()
            else -> null
        }
    }

    /**
     * Count falls back to 1 when the field is absent.
     */
    @Serializable
    data class SavedSlot(val player: Int, val from: Int, val targets: List<Int>, val count: Int = 1)

    /** filter flags as set; the mode goes as its enum name */
    @Serializable
    data class SavedDim(
        val mode: String,
        val slots: List<SavedSlot> = emptyList(),
        val scorePlayer: Int, val from: Int, val to: Int, val money: Boolean,
        val pre: Boolean, val crawford: Boolean, val post: Boolean,
    ) {
        /**
         * DiveMode.valueOf throws for a mode name it lacks, and nothing in this method catches it.
         */
        fun dim(): DimSetup = DimSetup(
            DiveMode.valueOf(mode),
            slots.map { DeepDive.Slot(it.player, it.from, it.targets, it.count) },
            scorePlayer, from, to, money, pre, crawford, post,
        )
    }

    /**
     * Missing fields take these defaults, so stage becomes Int.MAX_VALUE when absent.
     */
    @Serializable
    data class SavedResult(
        val analysis: PositionAnalysis? = null,
        val failed: Boolean = false,
        val stage: Int = Int.MAX_VALUE,
    ) {
        fun result(): VersionResult = VersionResult(analysis, failed = failed, stage = stage)
    }

    /** The saved results lined up with [versions]: by index for newer saves,
     *  else by the version's position in the plan. */
    fun resultsFor(
        base: StudyPosition,
        changes: List<DeepDive.Change>,
        versions: List<DeepDive.Version>,
    ): List<VersionResult?> =
        if (rules >= 1) versions.indices.map { results.getOrNull(it)?.result() }
        else DeepDive.plan(base, changes, true).first.let { then ->
            versions.map { v -> results.getOrNull(then.indexOfFirst { it.position == v.position })?.result() }
        }

    /**
     * Only the board setup goes through XGID; the doubled and beaver flags are stored beside it.
     */
    fun base(): StudyPosition = StudyPosition(PositionIds.parseXgid(xgid), doubled, beavers)
    /**
     * Matches the exact enum name, so a missing or unknown name gives null.
     */
    fun engineKind(): EngineKind? = engine?.let { n -> EngineKind.entries.firstOrNull { it.name == n } }

    companion object {
        /**
         * Always writes rules = 1, so resultsFor reads these results by index. A null engine or
         * depth stays null.
         */
        fun of(st: DeepDiveState): DiveSave = DiveSave(
            xgid = PositionIds.toXgid(st.base.setup),
            doubled = st.base.doubled,
            beavers = st.base.beavers,
            tracked = st.tracked.map {
                // Each tracked kind fills the one field that tracked() reads back.
                when (it) {
                    is DeepDive.Tracked.Play -> SavedTracked(move = it.move)
                    is DeepDive.Tracked.Cube -> SavedTracked(cube = it.kind.name)
                    null -> null
                }
            },
            dims = st.dims.map {
                SavedDim(
                    it.mode.name, it.slots.map { s -> SavedSlot(s.player, s.from, s.targets, s.count) },
                    it.scorePlayer, it.from, it.to,
                    it.money, it.pre, it.crawford, it.post,
                )
            },
            engine = st.engine?.name,
            checker = st.checkerDepth?.code,
            cube = st.cubeDepth?.code,
            primary = st.primary,
            results = st.results.map {
                // A version without a result stays null, which keeps the list indices lined up
                // with the versions.
                it?.let { r -> SavedResult(r.analysis, r.failed, r.stage) }
            },
            rules = 1,
        )

        /**
         * For example, set 42 is stored as 42.json in the deepdive folder.
         */
        private fun file(setId: Long) = File(DataDirs.dir("deepdive"), "$setId.json")

        fun write(setId: Long, save: DiveSave) {
            // The folder is created first so that the first save for a set works. Any failure is
            // logged, not thrown.
            runCatching { file(setId).apply { parentFile?.mkdirs() }.writeText(appJson.encodeToString(serializer(), save)) }
                .onSuccess { AppLog.i("Deep dive: kept with set $setId (${save.results.size} versions)") }
                .onFailure { AppLog.error("Deep dive: could not keep it with set $setId: $it") }
        }

        fun exists(setId: Long): Boolean = file(setId).exists()

        /**
         * A missing file or bad JSON is logged and gives null, the same as having no save.
         */
        fun read(setId: Long): DiveSave? =
            runCatching { appJson.decodeFromString(serializer(), file(setId).readText()) }
                .onFailure { AppLog.error("Deep dive: could not read the one kept with set $setId: $it") }.getOrNull()

        /**
         * If the file is missing, delete returns false, and that result is ignored.
         */
        fun delete(setId: Long) { file(setId).delete() }
    }
}
