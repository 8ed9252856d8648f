/*
 * Sealed set of three placeable entry types sharing title, subtitle and refId. Scan builds its
 * subtitle from the cloud's size and height and converts the cloud with toGpuArray when
 * constructed. Historic and Model take their labels and id from their source object.
 */
package ua.norsaro.arspace.ar

import ua.norsaro.arspace.scan.ScanCloud

sealed class PlaceItem(val title: String, val subtitle: String, val refId: String) {
    class Scan(id: String, title: String, val cloud: ScanCloud) : PlaceItem(title, "${cloud.size} точок · ${"%.2f".format(cloud.height)} м", id) { val gpu = cloud.toGpuArray() }
    class Historic(val model: HistoricModel, val holo: HoloModel) : PlaceItem(model.title, model.subtitle, model.id)
    class Model(val item: LibItem, val holo: HoloModel) : PlaceItem(item.title, "${item.emoji} ${item.category}", item.id)
}
