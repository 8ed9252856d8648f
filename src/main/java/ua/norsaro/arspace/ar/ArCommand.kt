/*
 * Defines the closed set of commands for the AR scene, grouped by section markers into scene
 * editing, timelapse, geo posts, scanning, photo-to-3D and drawing. Because the interface is
 * sealed, an exhaustive when over ArCommand must handle every command, so adding one stops such a
 * when from compiling until the new case is covered. Commands without arguments are data objects,
 * each a single instance. The rest carry their parameters as data class properties, with generated
 * equals and copy.
 */
package ua.norsaro.arspace.ar

import ua.norsaro.arspace.ar.gl.VrTheme
import ua.norsaro.arspace.data.LatLon

/** Команди для AR-сцени. */
sealed interface ArCommand {
    data class Transform(val cx: Float, val cy: Float, val panX: Float, val panY: Float, val zoom: Float, val rotationDeg: Float) : ArCommand
    data class Tap(val x: Float, val y: Float) : ArCommand
    // --- сцена
    data class Place(val item: PlaceItem) : ArCommand
    data object CancelPlacing : ArCommand
    data class AddTags(val tags: List<TagSpec>) : ArCommand
    data class PlaceWindow(val spec: WindowSpec, val distance: Float) : ArCommand
    data class UpdateWindow(val id: Long, val spec: WindowSpec) : ArCommand
    /**
     * Data class equality compares FloatArray elements by reference, so two Stamp values holding
     * arrays with equal contents are not equal unless they share the same arrays.
     */
    data class Stamp(val shape: List<FloatArray>, val size: Float, val onSurface: Boolean) : ArCommand
    /**
     * A null id is a separate command value from every Long id.
     */
    data class Select(val id: Long?) : ArCommand
    data class Remove(val id: Long) : ArCommand
    data class Replay(val id: Long) : ArCommand
    data class SetHolo(val id: Long, val holo: Boolean) : ArCommand
    data class SetAnim(val id: Long, val anim: Anim) : ArCommand
    // --- таймлапс
    data class SetTimeline(val id: Long, val progress: Float, val opacity: Float) : ArCommand
    data class ClearTimeline(val id: Long) : ArCommand
    data class SetVolumeSize(val radius: Float, val height: Float) : ArCommand
    /**
     * Calling Scatter(items) alone uses SurpriseWhere.FRONT and a sizeK of 1f.
     */
    data class Scatter(
        val items: List<PlaceItem.Model>,
        val where: SurpriseWhere = SurpriseWhere.FRONT,
        val sizeK: Float = 1f,
    ) : ArCommand
    data class Share(
        val id: Long,
        val purpose: SharePurpose = SharePurpose.PUBLISH,
    ) : ArCommand
    
    data object SessionResumed : ArCommand
    data class PlacePortal(val theme: VrTheme) : ArCommand
    // --- геопости
    data class ShowPosts(
        val viewerLat: Double,
        val viewerLon: Double,
        val posts: List<PostSpec>,
    ) : ArCommand
    data object ResetGeo : ArCommand
    /**
     * Omitting slot sends slot 0.
     */
    data class PlaceHere(val postId: String, val slot: Int = 0) : ArCommand
    data class PinGeo(val postId: String, val lat: Double, val lon: Double) : ArCommand
    /**
     * geo and geoAccuracyM each default to null on their own, so an accuracy can be given without
     * a position.
     */
    data class SetPostId(
        val id: Long,
        val postId: String,
        val title: String,
        val geo: LatLon? = null,
        val geoAccuracyM: Double? = null,
    ) : ArCommand
    data object ClearPortals : ArCommand
    // --- сканування
    data object BeginScanSetup : ArCommand
    data object StartScanning : ArCommand
    data class SetScanPaused(val paused: Boolean) : ArCommand
    data class SetScanQuality(val quality: ScanQuality) : ArCommand
    data class SetScanHandheld(val on: Boolean) : ArCommand
    data object FinishScanning : ArCommand
    data object ResumeScanning : ArCommand
    data object ExitScan : ArCommand
    // --- фото→3Д
    data object Recognize : ArCommand
    data object PhotoTo3D : ArCommand
    // --- малювання
    data class StrokeStart(val x: Float, val y: Float) : ArCommand
    data class StrokeMove(val x: Float, val y: Float) : ArCommand
    data object StrokeEnd : ArCommand
    data object ClearScene : ArCommand
    data object UndoStroke : ArCommand
    data object BeginDraw : ArCommand
    data object FinishDraw : ArCommand
    data object CancelDraw : ArCommand
    data object ClearDraft : ArCommand
    /**
     * brush defaults to Brush.NEON when only the other five values are given.
     */
    data class SetBrush(val tool: DrawTool, val color: Int, val width: Float, val airDistance: Float, val brush: Brush = Brush.NEON) : ArCommand
}
