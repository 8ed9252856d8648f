package ua.norsaro.arspace.ui.ar

import ua.norsaro.arspace.ar.HistoricModels
import ua.norsaro.arspace.ar.HoloModel

/** Будує об'ємну пам'ятку за ключем. */
suspend fun historicHolo(key: String): HoloModel = HistoricModels.build(key)
