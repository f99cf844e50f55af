/*
 * One saved position of My positions or of a set: the board, and beside it the match context, the
 * answer and the played move with their errors, the analysis (the ranked plays or the cube table)
 * and the commands. A position of My positions takes an answer, a note, labels, folders, the
 * favourite mark, learned or put back, and delete; a set's position can be saved to My positions.
 * Both deepen a play (long click on it), start a deep dive, share, and page through their
 * neighbours: the browse list the positions list left, or the set's order. Every change writes
 * through the repository helpers of this package and bumps refresh, which reloads the position.
 */
package com.pellevan.backgammonplyground.ui.positions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.PlyGroundApp
import com.pellevan.backgammonplyground.core.Candidate
import com.pellevan.backgammonplyground.core.DecisionKind
import com.pellevan.backgammonplyground.core.MyAnswer
import com.pellevan.backgammonplyground.data.CategoryCount
import com.pellevan.backgammonplyground.data.SavedPosition
import com.pellevan.backgammonplyground.data.Settings
import com.pellevan.backgammonplyground.showMessage
import com.pellevan.backgammonplyground.ui.board.BoardView
import com.pellevan.backgammonplyground.ui.board.DiceView
import com.pellevan.backgammonplyground.ui.board.boardColorsFor
import com.pellevan.backgammonplyground.ui.board.roller
import com.pellevan.backgammonplyground.ui.components.CandidateList
import com.pellevan.backgammonplyground.ui.components.CubeTable
import com.pellevan.backgammonplyground.ui.components.DesktopBar
import com.pellevan.backgammonplyground.ui.components.LabelTags
import com.pellevan.backgammonplyground.ui.components.LabelsDialog
import com.pellevan.backgammonplyground.ui.deepdive.DeepDiveRequest
import com.pellevan.backgammonplyground.ui.review.BoardCapture
import com.pellevan.backgammonplyground.ui.review.ShareCommands
import com.pellevan.backgammonplyground.ui.review.SharePositionItems
import com.pellevan.backgammonplyground.ui.review.rememberBoardCapture
import com.pellevan.backgammonplyground.ui.shell.Cmd
import com.pellevan.backgammonplyground.ui.shell.RegisterCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Width over height of the board, as the other board screens draw it. */
private const val BOARD_ASPECT = 1.38f

/**
 * Position [id] of My positions, or card [id] of set [setId]. [onOpenSibling] replaces it with
 * a neighbour; [onOpenSettings] opens the settings of My positions.
 */
@Composable
fun PositionDetailScreen(
    app: PlyGroundApp,
    id: Long,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenSibling: (Long) -> Unit,
    setId: Long? = null,
) {
    val scope = rememberCoroutineScope()
    val settings by app.settings.settings.collectAsState(null)
    val refresh = remember { mutableIntStateOf(0) }
    val detail = remember { mutableStateOf<SavedPosition?>(null) }
    val analyzing = remember { mutableStateOf(false) }
    // The neighbours in order: the set's cards, or the list the browser left.
    var siblings by remember { mutableStateOf(BrowseList.ids) }
    LaunchedEffect(id, refresh.intValue) {
        detail.value = if (setId != null) app.sets.cards(setId).also { c -> siblings = c.map { it.id } }
            .firstOrNull { it.id == id }
        else app.positions.position(id)
    }
    val s = settings
    val cur = detail.value
    val at = siblings.indexOf(id)
    val previous = siblings.getOrNull(at - 1).takeIf { at > 0 }
    val next = siblings.getOrNull(at + 1).takeIf { at >= 0 }
    RegisterCommand(Cmd.PREVIOUS, previous != null) { previous?.let(onOpenSibling) }
    RegisterCommand(Cmd.NEXT, next != null) { next?.let(onOpenSibling) }
    RegisterCommand(Cmd.DEEP_DIVE, cur != null, action = diveAction(detail, app))
    Column(Modifier.fillMaxSize()) {
        DesktopBar(
            title = { Text(cur?.let { if (setId != null) it.entity.source else "My positions" } ?: "") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
            actions = {
                if (at >= 0) Text("${at + 1} of ${siblings.size}", Modifier.padding(horizontal = 8.dp))
                TextButton(onClick = { previous?.let(onOpenSibling) }, enabled = previous != null) { Text("Previous") }
                TextButton(onClick = { next?.let(onOpenSibling) }, enabled = next != null) { Text("Next") }
                IconButton(onClick = onOpenSettings) { Icon(Icons.Filled.Settings, "Settings") }
            },
        )
        if (cur == null || s == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            return@Column
        }
        val capture = rememberBoardCapture()
        ShareCommands(cur.position, cur.analysis, answerIndex(cur), cur.answer?.cube, capture)
        Row(Modifier.fillMaxSize().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            val sp = cur.position
            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                BoardView(
                    board = sp.board,
                    modifier = Modifier.fillMaxWidth().aspectRatio(BOARD_ASPECT).then(capture.modifier),
                    colors = boardColorsFor(s),
                    dice = listOfNotNull(sp.dice?.let { DiceView(0, it.highFirst) }),
                    cube = sp.setup.cube,
                    cubeOffered = sp.doubled,
                    onRoll = sp.roller,
                    pips = if (s.showPips) listOf(sp.board.pipCount(0), sp.board.pipCount(1)) else null,
                    mirrored = s.mirrorBoard,
                )
            }
            DetailPanel(app, cur, s, setId, detail, refresh, analyzing, scope, onBack, capture)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DetailPanel(
    app: PlyGroundApp,
    cur: SavedPosition,
    s: Settings,
    setId: Long?,
    detail: MutableState<SavedPosition?>,
    refresh: MutableIntState,
    analyzing: MutableState<Boolean>,
    scope: CoroutineScope,
    onBack: () -> Unit,
    capture: BoardCapture,
) {
    val sp = cur.position
    val a = cur.analysis
    val own = setId == null
    val settingsState = remember(s) { mutableStateOf(s) }
    var selected by remember(cur.id) { mutableStateOf<Int?>(null) }
    var note by remember(cur.id, cur.entity.note) { mutableStateOf(cur.entity.note) }
    var editingLabels by remember { mutableStateOf(false) }
    var pickingFolders by remember { mutableStateOf<Set<Long>?>(null) }
    var puttingBack by remember { mutableStateOf(false) }
    var sharing by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    val favourite = produceState(false, cur.id, refresh.intValue) {
        value = own && app.positions.isFavourite(cur.id)
    }
    val (match, score, tail) = contextParts(sp)
    Column(
        Modifier.width(380.dp).fillMaxHeight().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text((match ?: "") + (score?.joinToString("-") ?: "") + tail, style = MaterialTheme.typography.titleSmall)
        if (own && cur.entity.source.isNotBlank()) Text(cur.entity.source, style = MaterialTheme.typography.bodySmall)
        if (!own && cur.entity.note.isNotBlank()) Text(cur.entity.note, style = MaterialTheme.typography.bodySmall)
        cur.played?.let { Text("Played: " + answerWithError(sp, a, it, s.errorUnit)) }
        cur.answer?.let { Text("Your answer: " + answerWithError(sp, a, it, s.errorUnit)) }
        if (own && cur.entity.quizRight + cur.entity.quizWrong + cur.entity.quizNeutral > 0) Text(quizCountText(cur))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(diveAction(detail, app)) { Text("Deep dive") }
            Box {
                OutlinedButton({ sharing = true }) { Text("Share") }
                DropdownMenu(sharing, { sharing = false }) {
                    SharePositionItems(sp, a, answerIndex(cur), cur.answer?.cube, capture) { sharing = false }
                }
            }
            if (a == null) OutlinedButton({
                analyzing.value = true
                scope.launch { analyzeAndStore(app, cur, setId, s, analyzing, refresh) }
            }, enabled = !analyzing.value) { Text("Analyze") }
            if (!own) OutlinedButton({ saving = true }) { Text("Save to My positions") }
            if (analyzing.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        }
        if (own) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(favourite.value, { scope.launch { toggleFavourite(app, cur, favourite, refresh) } }, label = { Text("Favourite") })
                if (cur.entity.learnedAt != null) FilterChip(true, { puttingBack = true }, label = { Text("Learned") })
                else FilterChip(false, { scope.launch { learnPosition(app, cur, settingsState, refresh) } }, label = { Text("Learned") })
                TextButton({ editingLabels = true }) { Text("Labels…") }
                TextButton({ scope.launch { pickingFolders = app.positions.categoriesOf(cur.id).toSet() } }) { Text("Folders…") }
                TextButton({ scope.launch { removeAndGoBack(app, cur, onBack) } }) { Text("Delete") }
            }
            LabelTags(s.visible(cur.labels))
            OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("Note") }, minLines = 2)
            if (note != cur.entity.note) TextButton({ scope.launch { setNoteAndRefresh(app, cur, note, refresh) } }) { Text("Save note") }
        }
        // The answer: a play picked from the list, or a cube action.
        if (own && sp.isChecker && selected != null) Row(verticalAlignment = Alignment.CenterVertically) {
            val c = a?.checker?.candidates?.getOrNull(selected!!)
            TextButton({ c?.let { scope.launch { positionDetailRefresh(app, cur.id, MyAnswer(move = it.move), detail, refresh, analyzing, scope, setId) } } }) {
                Text("My answer")
            }
            TextButton({ c?.let { scope.launch { playAndRefresh(app, cur, MyAnswer(move = it.move), detail, refresh, analyzing, scope, setId) } } }) {
                Text("I played this")
            }
        }
        if (own && !sp.isChecker) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            cubeAnswerChoices(sp).forEach { ans ->
                FilterChip(cur.answer == ans, {
                    scope.launch { positionDetailRefresh(app, cur.id, ans, detail, refresh, analyzing, scope, setId) }
                }, label = { Text(answerText(sp, ans)) })
            }
        }
        a?.let { Text(it.shownLabel, style = MaterialTheme.typography.labelSmall) }
        val colors = boardColorsFor(s)
        val checker = a?.checker
        val cube = a?.cube
        when {
            checker != null && checker.candidates.isNotEmpty() -> CandidateList(
                sp.board, 0, checker, factorOf(sp),
                cur.played?.move?.let { m -> checker.candidates.indexOfFirst { it.move == m } }?.takeIf { it >= 0 }, 8,
                selected ?: answerIndex(cur), true, colors.human, colors.cpu, colors.humanRim, colors.cpuRim,
                onSelect = { i, _ -> selected = i },
                playedLabel = "played",
                onDeepen = { _, c ->
                    analyzing.value = true
                    scope.launch { runDeepenAnalysis(app, sp, a, c, setId, cur, settingsState, analyzing, refresh) }
                },
            )
            cube != null -> CubeTable(
                cube, if (sp.doubled) DecisionKind.TAKE else null, factorOf(sp),
                beavers = sp.beavers, mine = cur.answer?.cube, played = cur.played?.cube, colors = colors,
            )
        }
    }
    if (editingLabels) {
        val keys = s.labelKeys
        LabelsDialog(keys, cur.labels.filter { it in keys }.toSet(), { editingLabels = false }) { chosen ->
            editingLabels = false
            scope.launch { setLabelsAndRefresh(app, cur, chosen, cur.labels.filterNot { it in keys }.toSet(), refresh) }
        }
    }
    pickingFolders?.let { initial ->
        val folders by produceState(emptyList<CategoryCount>()) { value = app.positions.categories() }
        FolderPickDialog("Folders", folders, { pickingFolders = null }, initial) { ids ->
            pickingFolders = null
            scope.launch { setCategoriesFor(app, cur, ids); refresh.intValue++ }
        }
    }
    if (puttingBack) PutBackDialog(1, { puttingBack = false }) { reset ->
        puttingBack = false
        scope.launch { unlearnAndRefresh(app, cur, reset, refresh) }
    }
    if (saving) SaveToPositionsDialog(app, sp, cur.entity.source, cur.labels, cur.played, { showMessage("Saved to My positions.") }) {
        saving = false
    }
}

/** The index of the answer given among the ranked plays, if it is one of them. */
private fun answerIndex(p: SavedPosition): Int? =
    p.answer?.move?.let { m -> p.analysis?.checker?.candidates?.indexOfFirst { it.move == m } }?.takeIf { it >= 0 }

/** Analyzes a position that has none yet and stores it with the position or the set's card. */
private suspend fun analyzeAndStore(
    app: PlyGroundApp, cur: SavedPosition, setId: Long?, s: Settings,
    analyzing: MutableState<Boolean>, refresh: MutableIntState,
) {
    runCatching { analyzePosition(app, cur.position, s, keep = keepMoves(cur)) }
        .onSuccess { a ->
            if (a != null) {
                if (setId != null) app.sets.setAnalysis(cur.id, a) else app.positions.setAnalysis(cur.id, a)
            }
        }
        .onFailure { showMessage("Analysis failed: ${it.message}") }
    analyzing.value = false
    refresh.intValue++
}

/**
 * After an answer: deepens its play when the analysis did not search it as deep as the best,
 * so its error is measured at the same depth.
 */
internal fun deepen(
    detail: MutableState<SavedPosition?>,
    analyzing: MutableState<Boolean>,
    scope: CoroutineScope,
    app: PlyGroundApp,
    setId: Long?,
    refresh: MutableIntState,
    ans: MyAnswer,
) {
    val cur = detail.value ?: return
    val a = cur.analysis ?: return
    val move = ans.move ?: return
    val checker = a.checker ?: return
    if (searchedDeeply(cur.position, checker, move)) return
    // Only the candidate's move is read by the deepening.
    val c = checker.candidates.firstOrNull { it.move == move } ?: Candidate(move, 0f, emptyList(), 0)
    analyzing.value = true
    scope.launch {
        runDeepenAnalysis(app, cur.position, a, c, setId, cur, mutableStateOf(app.settings.settings.first()), analyzing, refresh)
    }
}

/** Opens the deep dive on the position, tracking its played move, its last answer and the best. */
internal fun dive(p: MutableState<SavedPosition?>, app: PlyGroundApp) {
    val sp = p.value ?: return
    DeepDiveRequest.preset(sp.position, sp.analysis, sp.played, sp.lastAnswer ?: sp.answer)
        ?.let { app.pendingDeepDive.value = it }
        ?: showMessage("Nothing to dive into: analyze the position first.")
}
