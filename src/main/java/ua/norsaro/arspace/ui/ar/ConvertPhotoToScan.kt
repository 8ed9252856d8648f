package ua.norsaro.arspace.ui.ar

import android.graphics.Bitmap
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.ArEvent
import ua.norsaro.arspace.data.BonusEvent
import ua.norsaro.arspace.data.ScanMeta
import ua.norsaro.arspace.scan.PhotoTo3D
import ua.norsaro.arspace.scan.ScanCloud

/** Photo frame -> view bitmap at 480 px -> centre crop -> point cloud -> saved scan,
 *  with the bonus for saving it; null on any failure. */
fun convertPhotoToScan(e: ArEvent.PhotoFrame, app: AppState): Triple<ScanMeta, ScanCloud, BonusEvent?>? = try {
    // The second value of the returned pair is not used.
    val (bmp: Bitmap, _) = e.yuv.toViewBitmap(e.viewToImage, e.viewW, e.viewH, 480)
    val cropped = PhotoTo3D.cropCenter(bmp)
    val cloud = PhotoTo3D.convert(cropped)
    val saved = app.repo.saveScan("Предмет з фото", cloud)
    // saved.second is null when saving earned no bonus.
    Triple(saved.first, cloud, saved.second)
} catch (t: Throwable) {
    null
}
