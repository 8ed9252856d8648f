package ua.norsaro.arspace.ui.ar

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.PermMedia
import androidx.compose.material.icons.outlined.PinDrop
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.Vrpano
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Brush
import androidx.compose.material.icons.rounded.Casino
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.ArCommand
import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.ar.HistoricModel
import ua.norsaro.arspace.ar.ObjInfo
import ua.norsaro.arspace.ui.components.PillButton
import ua.norsaro.arspace.ui.theme.Palette

/** Кнопки бічної панелі: меню «Створити», коли воно відкрите, інакше основні дії. */
@Composable
private fun ArLiveRailItems(
    ctl: ArController, nearCount: Int, app: AppState,
    createOpen: MutableState<Boolean>, selectedPoi: MutableState<String?>, drawTool: MutableState<String?>,
    drawColor: MutableIntState, drawWidth: MutableFloatState, drawDist: MutableFloatState, drawBrush: MutableState<String>,
    windowDialog: MutableState<Pair<Long?, WindowSpec?>?>,
    showTools: MutableState<Boolean>, showSurprise: MutableState<Boolean>,
    lastLandmark: MutableState<String?>, showMood: MutableState<Boolean>,
    st: State<ArUiState>, showHub: MutableState<Boolean>, showGlasses: MutableState<Boolean>,
    showNearby: MutableState<Boolean>, clean: MutableState<Boolean>, message: MutableState<String?>,
) {
    // Every item in the create menu sets createOpen to false before acting, so the rail falls back
    // to the main actions after one choice.
    if (createOpen.value) {
        RailItem(Icons.Rounded.Close, "Закрити", active = true) { createOpen.value = false }
        RailItem(Icons.Rounded.Brush, "Малювати", Color(0xFFFF7AC6)) {
            createOpen.value = false
            startDrawing(ctl, selectedPoi, drawTool, drawColor, drawWidth, drawDist, drawBrush)
        }
        RailItem(Icons.Outlined.PermMedia, "Фото · відео · музика", Color(0xFFFFE600)) {
            // A Pair of two nulls is sent rather than null, so windowDialog becomes non-null while
            // carrying neither an id nor a WindowSpec.
            createOpen.value = false; windowDialog.value = null to null
        }
        RailItem(Icons.Outlined.ViewInAr, "3D-об'єкти", Palette.holo) {
            createOpen.value = false; showTools.value = true
        }
        RailItem(Icons.Rounded.Casino, "Сюрприз", Palette.greenLight) {
            createOpen.value = false; showSurprise.value = true
        }
        // Mood is offered only after a landmark has been recorded in lastLandmark.
        if (lastLandmark.value != null) RailItem(Icons.Outlined.EmojiEmotions, "Настрій", Palette.gold) {
            createOpen.value = false; showMood.value = true
        }
    } else {
        RailItem(Icons.Rounded.Add, "Створити", Color(0xFFFF7AC6)) {
            // Opening the create menu also drops the selected POI.
            createOpen.value = true; selectedPoi.value = null
        }
        // The button shows as active when any one of the VR theme, repaint theme or effect is set.
        val metaOn = st.value.vrTheme != null || st.value.repaintTheme != null || st.value.effect != null
        RailItem(Icons.Outlined.Public, "Метавсесвіт", Color(0xFF9D8CFF), active = metaOn) { showHub.value = true }
        RailItem(Icons.Outlined.Vrpano, "Окуляри", Color(0xFF7FB2FF), active = st.value.glasses || st.value.cardboard) { showGlasses.value = true }
        RailDivider()
        RailItem(Icons.Outlined.PinDrop, "Поруч", Palette.greenLight, badge = nearCount) { showNearby.value = true }
        RailItem(Icons.Rounded.Explore, "Радар") { app.repo.setPreferRadar(true) }
        RailItem(Icons.Outlined.VisibilityOff, "Чисто") {
            // Clean mode also drops the selected POI; the message tells how to bring the interface
            // back.
            clean.value = true; selectedPoi.value = null
            message.value = "Чистий екран — лише камера й AR. Кнопка 👁 угорі повертає інтерфейс"
        }
    }
}

/** Кнопка порівняння з минулим: вмикає або вимикає шкалу часу для вибраного об'єкта. */
@Composable
private fun ArLiveTimelineButton(
    selectedHistoric: HistoricModel,
    ctl: ArController,
    selectedObj: ObjInfo,
    compare: MutableState<Boolean>,
    year: MutableFloatState,
) {
    PillButton(
        if (compare.value) "Сховати шкалу" else "Порівняти зараз",
        icon = Icons.Outlined.History,
        onClick = {
            compare.value = !compare.value
            if (compare.value) {
                // Comparison always starts at the model's endYear; the pair from timelineValues
                // for that year is sent at once so the object matches the slider before it is
                // moved.
                year.value = selectedHistoric.endYear.toFloat()
                val (first, second) = timelineValues(selectedHistoric, year.value)
                // Turning the toggle off clears the timeline for the same object id that
                // SetTimeline used.
                ctl.send(ArCommand.SetTimeline(selectedObj.id, first, second))
            } else ctl.send(ArCommand.ClearTimeline(selectedObj.id))
        },
    )
}

private fun removeSelected(ctl: ArController, selectedObj: ObjInfo) {
    ctl.send(ArCommand.Remove(selectedObj.id))
}

private fun removeSelectedFromList(ctl: ArController, selectedObj: ObjInfo) {
    ctl.send(ArCommand.Remove(selectedObj.id))
}
