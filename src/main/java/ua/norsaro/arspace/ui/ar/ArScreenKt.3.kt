package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.ALIVE_MODES
import ua.norsaro.arspace.ar.Anim
import ua.norsaro.arspace.ar.ArCommand
import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.ar.ArUiState
import ua.norsaro.arspace.ar.HistoricModel
import ua.norsaro.arspace.ar.HistoricModels
import ua.norsaro.arspace.ar.HoloModel
import ua.norsaro.arspace.ar.LibItem
import ua.norsaro.arspace.ar.PlaceItem
import ua.norsaro.arspace.ar.SharePurpose
import ua.norsaro.arspace.ar.SurpriseOptions
import ua.norsaro.arspace.data.BoardPost
import ua.norsaro.arspace.data.Poi

/**
 * Builds each hologram once per styleId on Dispatchers.Default and reuses it from holoCache for
 * later placements of the same style.
 */
private fun placeModel(
    scope: CoroutineScope, holoCache: SnapshotStateMap<String, HoloModel>, ctl: ArController, model: HistoricModel,
) = scope.launch {
    val holo = holoCache.getOrPut(model.styleId) { withContext(Dispatchers.Default) { placeModelHolo(model.styleId) } }
    ctl.send(ArCommand.Place(PlaceItem.Historic(model, holo)))
}

/** Look up a historic model by id and place it. */
private fun placeHistoric(
    scope: CoroutineScope, holoCache: SnapshotStateMap<String, HoloModel>, ctl: ArController, id: String,
) {
    val m = HistoricModels.get(id) ?: return
    placeModel(scope, holoCache, ctl, m)
}

/** Place the hologram matched to this POI, or report that there is none. */
private fun placeHologramFor(
    message: MutableState<String>, scope: CoroutineScope, holoCache: SnapshotStateMap<String, HoloModel>,
    ctl: ArController, poi: Poi,
) {
    val model = HistoricModels.specFor(poi)
    if (model == null) {
        message.value = "Для цього місця немає голограми"
        return
    }
    placeModel(scope, holoCache, ctl, model)
}

/** Load a scan item off the main thread and place it. */
private fun placeScan(
    scope: CoroutineScope, ctl: ArController, app: AppState, message: MutableState<String>,
    postId: String, title: String,
) = scope.launch {
    val item = withContext(Dispatchers.IO) { placeScanItem(app, postId, title) }
    if (item != null) ctl.send(ArCommand.Place(item)) else message.value = "Не вдалося відкрити скан"
}

/** Load a library item's hologram and queue it for placement. */
private fun placeLibrary(
    scope: CoroutineScope, ctl: ArController, message: MutableState<String>, item: LibItem,
) = scope.launch {
    val holo = withContext(Dispatchers.Default) { placeLibraryHolo(item) }
    // A null hologram places nothing and shows no message.
    if (holo != null) {
        ctl.send(ArCommand.Place(PlaceItem.Model(item, holo)))
        message.value = "Торкніться поверхні, щоб поставити «${item.title}»"
    }
}

/**
 * Remove the current surprise's objects and delete their local board entries
 * (post ids prefixed "phone:").
 */
private fun clearSurprise(
    scope: CoroutineScope,
    app: AppState,
    savedPost: SnapshotStateMap<Long, String>,
    surpriseIds: SnapshotStateList<Long>,
    boardPosts: SnapshotStateMap<String, BoardPost>,
    ctl: ArController,
    st: State<ArUiState>,
) {
    // Copy, then clear, so the loop below never iterates the list it empties and the list is
    // already empty when the removes go out.
    val ids = surpriseIds.toList()
    surpriseIds.clear()
    ids.forEach { id ->
        val post = st.value.objects.firstOrNull { it.id == id }?.postId ?: savedPost[id]
        ctl.send(ArCommand.Remove(id))
        // Only local board entries ("phone:" prefix) are deleted here; other posts are left alone.
        if (post?.startsWith("phone:") == true) {
            scope.launch {
                // A failed local delete is swallowed, and the entry is still dropped from
                // boardPosts.
                runCatching { app.board.deleteLocal(post) }
                boardPosts.remove(post)
            }
        }
    }
}

/**
 * Scatters a new surprise set; opts defaults to the stored options, read at call time.
 */
private fun surprise(
    app: AppState,
    scope: CoroutineScope,
    selectedPoi: MutableState<String?>,
    surpriseIds: SnapshotStateList<Long>,
    savedPost: SnapshotStateMap<Long, String>,
    ctl: ArController,
    saveScope: CoroutineScope,
    st: State<ArUiState>,
    boardPosts: SnapshotStateMap<String, BoardPost>,
    message: MutableState<String>,
    opts: SurpriseOptions = app.repo.surprise.value,
    reroll: Boolean = false,
) {
    selectedPoi.value = null
    // Re-roll replaces the previous set: clear the old objects and their local board entries first.
    if (reroll) clearSurprise(saveScope, app, savedPost, surpriseIds, boardPosts, ctl, st)
    // Options are stored before models load, so they are kept even when the category turns out
    // empty.
    app.repo.setSurprise(opts)
    scope.launch {
        val all = withContext(Dispatchers.Default) { surpriseModels(opts) }
        if (all.isEmpty()) message.value = "У цій категорії поки немає об'єктів"
        else ctl.send(ArCommand.Scatter(all, opts.where, opts.size.k))
    }
}

/** Set an object's animation and report it; saved objects also share the update. */
private fun setAlive(
    ctl: ArController,
    animNote: MutableState<String>,
    message: MutableState<String>,
    id: Long, postId: String?, anim: Anim,
) {
    ctl.send(ArCommand.SetAnim(id, anim))
    // Falls back to an empty name when anim has no entry in ALIVE_MODES.
    val name = ALIVE_MODES.firstOrNull { it.first == anim }?.second.orEmpty()
    // A non-null postId marks an already saved object.
    if (postId != null) {
        // Already saved: note the change and share the update.
        animNote.value = if (anim == Anim.NONE) "Рух вимкнено — збережено ✓"
        else "«$name» — рух збережено ✓"
        ctl.send(ArCommand.Share(id, SharePurpose.UPDATE))
    } else {
        message.value = if (anim == Anim.NONE) "Рух вимкнено"
        else "Оживло: «$name». Збережеться разом з об'єктом"
    }
}
