package ua.norsaro.arspace.ui.ar

import ua.norsaro.arspace.ar.HoloModel
import ua.norsaro.arspace.ar.LibItem
import ua.norsaro.arspace.ar.ObjectLibrary

/** Об'ємна «голограма» предмета з бібліотеки. */
suspend fun libraryHolo(item: LibItem): HoloModel? = ObjectLibrary.model(item.id)
