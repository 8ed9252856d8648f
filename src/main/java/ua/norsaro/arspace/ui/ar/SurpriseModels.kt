/*
 * Picks library items with Surprise.pick under the given options and pairs each with its loaded
 * model, dropping any item whose model comes back null.
 */
package ua.norsaro.arspace.ui.ar

import ua.norsaro.arspace.ar.ObjectLibrary
import ua.norsaro.arspace.ar.PlaceItem
import ua.norsaro.arspace.ar.Surprise
import ua.norsaro.arspace.ar.SurpriseOptions

/** Сюрприз: обрати предмети з бібліотеки й завантажити їхні 3D-моделі. */
suspend fun surpriseModels(opts: SurpriseOptions): List<PlaceItem.Model> =
    Surprise.pick(opts, ObjectLibrary.items).mapNotNull { item ->
        val m = ObjectLibrary.model(item.id) ?: return@mapNotNull null
        PlaceItem.Model(item, m)
    }
