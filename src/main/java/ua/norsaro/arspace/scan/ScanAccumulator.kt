/*
 * Turns ARCore depth maps and tracked feature points into a coloured point cloud held in a voxel
 * grid, restricted to a vertical cylinder described by a ScanVolume. reset must be called first to
 * set the volume and the voxel size; addFrame is then called once per frame. Each depth pixel or
 * feature point that lands inside the cylinder goes to addPoint, which sums its position and
 * colour into a voxel slot and sends each newly created voxel to the live GPU buffer. The same
 * frames also update per-azimuth coverage and an issue status for user guidance. build averages
 * the slots into a ScanCloud, then filters, clusters and grounds it.
 */
package ua.norsaro.arspace.scan

import android.media.Image
import com.google.ar.core.Camera
import com.google.ar.core.Frame
import com.google.ar.core.Pose
import java.nio.ByteOrder
import kotlin.math.atan2
import kotlin.math.floor
import ua.norsaro.arspace.ar.gl.GpuPoints

class ScanAccumulator {

    /**
     * Number of voxel slots created so far; it is also the next free slot in sum and cnt.
     */
    var count = 0; private set
    /**
     * Receives the world position and 0..1 colour of each new voxel's first sample only, never the
     * later averaged values.
     */
    val live = GpuPoints(8192)

    private var volume: ScanVolume? = null
    fun getVolume(): ScanVolume? = volume

    /**
     * Voxel edge length in metres. It stays fixed between resets, because changing it would
     * invalidate every stored key.
     */
    var voxel = 0.01f; private set
    private val index = LongIntMap()
    /**
     * Holds six floats per slot: the running sums of local x, y, z and of r, g, b in 0..255.
     */
    private var sum = FloatArray(16384 * 6)
    private var cnt = IntArray(16384)

    /** Azimuth sectors around the volume; a sector counts as covered after 3 hits. */
    val sectors = 24
    /**
     * A sector is set true once its hit count reaches 3, and only reset or clear sets it back to
     * false.
     */
    val coverage = BooleanArray(sectors)
    private val sectorHits = IntArray(sectors)
    val coveredSectors: Int get() = coverage.count { it }

    /**
     * These hold the timestamps of the last processed raw and smoothed depth images, so that a
     * repeated image is not counted twice; -1 lets the first image through.
     */
    private var lastRawTs = -1L
    private var lastSmoothTs = -1L
    private val maxPoints = 350_000
    /**
     * This is scratch space shared by processDepth and addFeatures, each of which overwrites it
     * from the camera pose before reading it.
     */
    private val poseMatrix = FloatArray(16)

    var issue: ScanIssue = ScanIssue.NO_DEPTH_YET; private set
    private var framesNoDepth = 0
    private var emptyFrames = 0
    private var sparseFrames = 0
    private var samples = 9000   // pixels sampled per depth frame

    /**
     * The voxel size is the larger of the radius and the half-height, divided by divisor and
     * clamped. For example, r=0.5 and h=0.8 give 0.5/90 ≈ 0.0056 m, while r=6 gives 0.067, which
     * is clamped to 0.05. The sum and cnt arrays keep their size; setting count to 0 lets old
     * slots be overwritten.
     */
    fun reset(v: ScanVolume, divisor: Float = 90f, samples: Int = 9000) {
        volume = v; this.samples = samples
        val raw = maxOf(v.r, v.h * 0.5f) / divisor
        voxel = raw.coerceIn(0.003f, 0.05f)
        index.clear()
        count = 0
        live.clear()
        coverage.fill(false)
        sectorHits.fill(0)
        lastRawTs = -1; lastSmoothTs = -1
        issue = ScanIssue.NO_DEPTH_YET
        framesNoDepth = 0; emptyFrames = 0; sparseFrames = 0
    }

    /**
     * Unlike reset, this leaves voxel, samples, the depth timestamps and the frame counters
     * untouched.
     */
    fun clear() {
        volume = null
        index.clear()
        count = 0
        live.clear()
        coverage.fill(false)
        sectorHits.fill(0)
        issue = ScanIssue.NO_DEPTH_YET
    }

    /**
     * Returns the number of new voxels created by this frame. Raw depth is tried first, and
     * smoothed depth only when raw depth put fewer than SMOOTH_FALLBACK_INSIDE points inside,
     * which includes the cases where the raw image is missing or repeated. Every acquired image is
     * closed in a finally block.
     */
    fun addFrame(frame: Frame, camera: Camera, texToImage: Affine?, depthEnabled: Boolean): Int {
        val v = volume ?: return 0
        var inside = 0; var added = 0
        var gotDepth = false
        var validDepth = 0

        // When no camera image is available, yuv stays null and every point gets the default
        // colour.
        val image = try { frame.acquireCameraImage() } catch (e: Exception) { null }
        try {
            val yuv = image?.let { YuvReader(it) }

            if (depthEnabled) {
                val raw = try { frame.acquireRawDepthImage16Bits() } catch (e: Exception) { null }
                if (raw != null) {
                    try {
                        if (raw.timestamp != lastRawTs) {
                            lastRawTs = raw.timestamp
                            val conf = try { frame.acquireRawDepthConfidenceImage() } catch (e: Exception) { null }
                            try {
                                val r = processDepth(raw, conf, yuv, camera, texToImage, RAW_CONFIDENCE_MIN)
                                inside += r[0]; added += r[1]; validDepth += r[2]
                                gotDepth = true
                            } finally { conf?.close() }
                        }
                    } finally { raw.close() }
                }
                // At this point, inside holds only the raw-depth count.
                if (inside < SMOOTH_FALLBACK_INSIDE) {
                    val sm = try { frame.acquireDepthImage16Bits() } catch (e: Exception) { null }
                    if (sm != null) {
                        try {
                            if (sm.timestamp != lastSmoothTs) {
                                lastSmoothTs = sm.timestamp
                                val r = processDepth(sm, null, yuv, camera, texToImage, 0)
                                inside += r[0]; added += r[1]; validDepth += r[2]
                                gotDepth = true
                            }
                        } finally { sm.close() }
                    }
                }
            }
            // Feature points are splatted only when depth is off.
            val fr = addFeatures(frame, camera, texToImage, yuv, splat = !depthEnabled)
            // Feature points always add their own points. With depth on they still count toward
            // inside and coverage, but they are not splatted.
            inside += fr[0]; added += fr[1]

            updateIssue(v, camera, depthEnabled, gotDepth, validDepth, inside)
        } finally {
            image?.close()
        }
        return added
    }

    /**
     * The distance is measured to the volume's mid-height centre, and the when picks the first
     * match. For r=0.3 and h=0.8, TOO_CLOSE applies below 0.4+0.12=0.52 m and TOO_FAR applies
     * beyond 0.8+3.2=4.0 m. emptyFrames changes only on frames that processed a new depth image.
     */
    private fun updateIssue(v: ScanVolume, camera: Camera, depthEnabled: Boolean, gotDepth: Boolean, validDepth: Int, inside: Int) {
        val p = camera.pose
        val dx = p.tx() - v.x; val dz = p.tz() - v.z
        val dy = p.ty() - (v.y + v.h * 0.5f)
        val dist = Math.sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat()
        if (depthEnabled) {
            if (!gotDepth && validDepth <= 0) framesNoDepth++ else framesNoDepth = 0
            if (gotDepth) emptyFrames = if (inside < 8) emptyFrames + 1 else 0
        } else {
            sparseFrames = if (inside < 3) sparseFrames + 1 else 0
        }
        issue = when {
            dist - maxOf(v.r, v.h * 0.5f) < 0.12f -> ScanIssue.TOO_CLOSE
            dist > maxOf(v.r, v.h) + 3.2f -> ScanIssue.TOO_FAR
            // NO_DEPTH_YET is reported here only while fewer than 20 voxels exist, so a scan that
            // is already under way is not flagged again.
            depthEnabled && framesNoDepth > 25 && count < 20 -> ScanIssue.NO_DEPTH_YET
            depthEnabled && emptyFrames > 6 -> ScanIssue.EMPTY_ZONE
            !depthEnabled && sparseFrames > 30 -> ScanIssue.FEW_FEATURES
            else -> ScanIssue.NONE
        }
    }

    /** Back-project a depth map into world points inside the volume. [minConf] = min raw confidence (0-255). */
    private fun processDepth(d: Image, conf: Image?, yuv: YuvReader?, camera: Camera, aff: Affine?, minConf: Int): IntArray {
        // Returns three counts: points inside the volume, new voxels, and pixels with nonzero
        // depth.
        val v = volume ?: return intArrayOf(0, 0, 0)
        val dw = d.width; val dh = d.height
        val dp = d.planes[0]
        // The duplicate gets its own byte order setting, so the image's buffer is left as it was.
        // Each sample is read as an unsigned 16-bit little-endian value in millimetres.
        val dbuf = dp.buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        val dRow = dp.rowStride; val dPix = dp.pixelStride
        val cp = conf?.planes?.get(0)
        val cbuf = cp?.buffer; val cRow = cp?.rowStride ?: 0; val cPix = cp?.pixelStride ?: 1

        val intr = camera.textureIntrinsics
        val dim = intr.imageDimensions; val fl = intr.focalLength; val pp = intr.principalPoint
        // The intrinsics are rescaled from texture size to depth size. For example, fx=500 at a
        // 640-pixel width becomes 125 for a 160-pixel depth map.
        val fx = fl[0] * dw / dim[0]; val fy = fl[1] * dh / dim[1]
        val cx = pp[0] * dw / dim[0]; val cy = pp[1] * dh / dim[1]
        // The matrix is column-major: elements 0-2, 4-6 and 8-10 are the right, up and back axes,
        // and elements 12-14 are the camera position.
        camera.pose.toMatrix(poseMatrix, 0)

        val minLy = if (v.onSupport) SUPPORT_MARGIN_M else 0.004f   // keep >1.2cm above support only

        // Bounding-sphere cull: skip pixels whose back-projected depth can't reach the volume.
        val camX = poseMatrix[12]; val camY = poseMatrix[13]; val camZ = poseMatrix[14]
        val cdx = camX - v.x; val cdy = camY - (v.y + v.h * 0.5f); val cdz = camZ - v.z
        // A depth beyond the distance to the centre plus max(r, h) plus 0.3 m cannot reach the
        // cylinder, so the back-projection is skipped.
        val maxDist = Math.sqrt((cdx * cdx + cdy * cdy + cdz * cdz).toDouble()).toFloat() + maxOf(v.r, v.h) + 0.3f
        val r2 = v.r * v.r

        // Stride sized so ~`samples` pixels are considered per frame regardless of depth resolution.
        val step = maxOf(1, Math.ceil(Math.sqrt((dw * dh).toDouble() / samples)).toInt())
        var inside = 0; var added = 0; var valid = 0
        for (py in 0 until dh step step) {
            for (px in 0 until dw step step) {
                val off = py * dRow + px * dPix
                // Skips offsets whose two bytes would run past the buffer.
                if (off + 1 >= dbuf.limit()) continue
                val mm = dbuf.getShort(off).toInt() and 0xFFFF
                val z = mm * 0.001f
                // Confidence gating applies only when a confidence map is present.
                val confOk = if (cbuf != null) {
                    val ci = py * cRow + px * cPix
                    ci < cbuf.limit() && (cbuf.get(ci).toInt() and 0xFF) >= minConf
                } else true
                // valid counts nonzero depth before the range and confidence filters; updateIssue
                // uses it to tell "no depth" apart from "depth elsewhere".
                if (mm != 0) valid++
                if (mm == 0 || z !in 0.1f..maxDist || !confOk) continue

                // Pinhole back-projection into camera space. Image y is flipped to point up, and
                // the camera looks down -z.
                val ex = (px - cx) * z / fx; val ey = (cy - py) * z / fy; val ez = -z
                val wx = poseMatrix[0] * ex + poseMatrix[4] * ey + poseMatrix[8] * ez + poseMatrix[12]
                val wy = poseMatrix[1] * ex + poseMatrix[5] * ey + poseMatrix[9] * ez + poseMatrix[13]
                val wz = poseMatrix[2] * ex + poseMatrix[6] * ey + poseMatrix[10] * ez + poseMatrix[14]

                val lx = wx - v.x; val ly = wy - v.y; val lz = wz - v.z
                // The point must lie within 0..h in height (or the support margin) and within
                // radius r horizontally.
                if (ly < minLy || ly > v.h || lx * lx + lz * lz > r2) continue
                inside++
                var rgb = 0xFF9EB4D0.toInt()
                if (yuv != null) {
                    // The pixel centre is normalised in depth-map space, then mapped to
                    // camera-image pixels through aff when present, or by plain scaling otherwise.
                    val u = (px + 0.5f) / dw; val vv = (py + 0.5f) / dh
                    val ix = (if (aff != null) aff.x(u, vv) else yuv.w * u).toInt()
                    val iy = (if (aff != null) aff.y(u, vv) else yuv.h * vv).toInt()
                    rgb = yuv.rgb(ix, iy)
                }
                if (addPoint(lx, ly, lz, wx, wy, wz, rgb)) added++
            }
        }
        // Depth needs at least 15 inside points for a coverage hit, compared with 3 for feature
        // points.
        markCoverage(camX, camZ, inside, 15)
        return intArrayOf(inside, added, valid)
    }

    /** Adds tracked feature points inside the volume; with [splat], each point also fills
     *  a small patch of neighbours in the camera's right/up plane. */
    private fun addFeatures(frame: Frame, camera: Camera, aff: Affine?, yuv: YuvReader?, splat: Boolean): IntArray {
        val v = volume ?: return intArrayOf(0, 0)
        // If the point cloud can't be acquired, the method returns zeros; once acquired, the point
        // cloud is released in finally.
        val pc = try { frame.acquirePointCloud() } catch (e: Exception) { return intArrayOf(0, 0) }
        try {
            val buf = pc.points
            // Each point is four floats; the fourth is the value compared against 0.15 below.
            val n = buf.remaining() / 4
            if (n == 0) return intArrayOf(0, 0)

            val cp = camera.pose
            // The inverse pose maps world points into camera space so colorAt can project them
            // into the image.
            val inv = cp.inverse()
            val intr = camera.textureIntrinsics
            val dim = intr.imageDimensions; val fl = intr.focalLength; val pp = intr.principalPoint
            val r2 = v.r * v.r; val minLy = if (v.onSupport) SUPPORT_MARGIN_M else 0.004f
            val tmp = FloatArray(3)

            // Splat basis = camera right/up axes (already column-packed in poseMatrix).
            cp.toMatrix(poseMatrix, 0)
            val rx = poseMatrix[0]; val ry = poseMatrix[1]; val rz = poseMatrix[2]
            val ux = poseMatrix[4]; val uy = poseMatrix[5]; val uz = poseMatrix[6]
            // Splat neighbours are spaced 1.2 voxels apart. With SPLAT=2 that makes a 5×5 grid
            // minus the centre, so 24 extra points; at voxel=0.01 they reach ±0.024 m.
            val s = voxel * 1.2f

            var inside = 0; var added = 0
            for (i in 0 until n) {
                val wx = buf.get(i * 4); val wy = buf.get(i * 4 + 1); val wz = buf.get(i * 4 + 2)
                if (buf.get(i * 4 + 3) < 0.15f) continue
                val lx = wx - v.x; val ly = wy - v.y; val lz = wz - v.z
                if (ly < minLy || ly > v.h || lx * lx + lz * lz > r2) continue
                inside++
                val rgb = colorAt(yuv, tmp, inv, fl, pp, dim, aff, wx, wy, wz) ?: continue
                if (addPoint(lx, ly, lz, wx, wy, wz, rgb)) added++
                if (!splat) continue
                for (a in -SPLAT..SPLAT) for (b in -SPLAT..SPLAT) {
                    if (a == 0 && b == 0) continue
                    val sx = wx + (a * rx + b * ux) * s
                    val sy = wy + (a * ry + b * uy) * s
                    val sz = wz + (a * rz + b * uz) * s
                    val qx = sx - v.x; val qy = sy - v.y; val qz = sz - v.z
                    if (qy < minLy || qy > v.h || qx * qx + qz * qz > r2) continue
                    val src = colorAt(yuv, tmp, inv, fl, pp, dim, aff, sx, sy, sz) ?: continue
                    if (addPoint(qx, qy, qz, sx, sy, sz, src)) added++
                }
            }
            markCoverage(cp.tx(), cp.tz(), inside, 3)
            return intArrayOf(inside, added)
        } finally { pc.release() }
    }

    /**
     * Returns the default colour when there is no image, and null when the point is not at least 5
     * cm in front of the camera or projects outside the 0..1 image range.
     */
    private fun colorAt(yuv: YuvReader?, tmp: FloatArray, inv: Pose, fl: FloatArray, pp: FloatArray, dim: IntArray, aff: Affine?, wx: Float, wy: Float, wz: Float): Int? {
        if (yuv == null) return 0xFF9EB4D0.toInt()
        tmp[0] = wx; tmp[1] = wy; tmp[2] = wz
        val c = inv.transformPoint(tmp)
        if (c[2] >= -0.05f) return null
        val zc = -c[2]
        val u = (fl[0] * c[0] / zc + pp[0]) / dim[0]
        // The v coordinate is flipped because camera y points up while image rows go down.
        val vv = (pp[1] - fl[1] * c[1] / zc) / dim[1]
        if (u !in 0f..1f || vv !in 0f..1f) return null
        val ix = if (aff != null) aff.x(u, vv) else yuv.w * u
        val iy = if (aff != null) aff.y(u, vv) else yuv.h * vv
        return yuv.rgb(ix.toInt(), iy.toInt())
    }

    /** External point in world coords; returns whether a new voxel was created. */
    fun addWorldPoint(wx: Float, wy: Float, wz: Float, rgb: Int): Boolean {
        val v = volume ?: return false
        val lx = wx - v.x; val ly = wy - v.y; val lz = wz - v.z
        val minLy = if (v.onSupport) SUPPORT_MARGIN_M else 0.004f
        if (ly < minLy || ly > v.h || lx * lx + lz * lz > v.r * v.r) return false
        return addPoint(lx, ly, lz, wx, wy, wz, rgb)
    }

    /** Counts a coverage hit from this camera position if at least one point was inside. */
    fun observeFrom(camX: Float, camZ: Float, pointsInside: Int) = markCoverage(camX, camZ, pointsInside, 1)

    /**
     * The camera's azimuth around the centre, in (-π, π], is mapped onto the sectors. A camera on
     * the +x side gives angle 0, which is sector 12 of 24; an angle of exactly π gives 24, which
     * is clamped to 23.
     */
    private fun markCoverage(camX: Float, camZ: Float, inside: Int, threshold: Int) {
        val v = volume ?: return
        if (inside < threshold) return
        val ang = atan2((camZ - v.z).toDouble(), (camX - v.x).toDouble())
        val sector = (((ang + Math.PI) / (2 * Math.PI)) * sectors).toInt().coerceIn(0, sectors - 1)
        sectorHits[sector]++
        if (sectorHits[sector] >= 3) coverage[sector] = true  // need several observed frames, not one glance
    }

    private fun addPoint(lx: Float, ly: Float, lz: Float, wx: Float, wy: Float, wz: Float, rgb: Int): Boolean {
        // Adding OFF shifts each index into an unsigned 21-bit field. Indices stay distinct only
        // while their magnitude is below 2^20.
        val ix = floor(lx / voxel).toInt() + OFF
        val iy = floor(ly / voxel).toInt() + OFF
        val iz = floor(lz / voxel).toInt() + OFF
        val key = (ix.toLong() shl 42) or (iy.toLong() shl 21) or iz.toLong()
        val r = ((rgb shr 16) and 0xFF).toFloat(); val g = ((rgb shr 8) and 0xFF).toFloat(); val b = (rgb and 0xFF).toFloat()

        val idx = index.get(key)
        if (idx < 0) {
            // At maxPoints, new voxels are refused, but existing voxels keep averaging.
            if (count >= maxPoints) return false
            if ((count + 1) * 6 > sum.size) {
                // sum and cnt are doubled together, which keeps six floats per slot.
                sum = sum.copyOf(sum.size * 2); cnt = cnt.copyOf(cnt.size * 2)
            }
            index.put(key, count)
            val o = count * 6
            sum[o] = lx; sum[o + 1] = ly; sum[o + 2] = lz
            sum[o + 3] = r; sum[o + 4] = g; sum[o + 5] = b
            cnt[count] = 1
            live.add(wx, wy, wz, r / 255f, g / 255f, b / 255f)
            count++
            return true
        } else if (cnt[idx] < 64) {
            val o = idx * 6
            sum[o] += lx; sum[o + 1] += ly; sum[o + 2] += lz
            sum[o + 3] += r; sum[o + 4] += g; sum[o + 5] += b
            cnt[idx]++
        }
        return false
    }

    /** Averages the voxel samples into a cloud, optionally grounding and centring it. */
    fun build(ground: Boolean = true): ScanCloud {
        // When voxels seen at least twice are both numerous and common, single-sample voxels are
        // dropped. For example, count=1000 and multi=400 give 400>300 and 400≥350, so minObs
        // becomes 2.
        val multi = (0 until count).count { cnt[it] >= 2 }
        val minObs = if (multi > 300 && multi >= count * 0.35) 2 else 1

        var n = 0
        for (i in 0 until count) if (cnt[i] >= minObs) n++
        val xyz = FloatArray(n * 3)
        val rgb = IntArray(n)
        var j = 0
        for (i in 0 until count) {
            val c = cnt[i]
            if (c < minObs) continue
            val o = i * 6
            xyz[j * 3] = sum[o] / c
            xyz[j * 3 + 1] = sum[o + 1] / c
            xyz[j * 3 + 2] = sum[o + 2] / c
            val rr = (sum[o + 3] / c).toInt().coerceIn(0, 255)
            val gg = (sum[o + 4] / c).toInt().coerceIn(0, 255)
            val bb = (sum[o + 5] / c).toInt().coerceIn(0, 255)
            rgb[j] = (0xFF shl 24) or (rr shl 16) or (gg shl 8) or bb
            j++
        }
        // Keep only the main connected mass; small isolated clusters are dropped.
        val kept = if (n > 200) {
            // Cell size is 2.5 voxels, so gaps of about one empty cell still connect.
            keepMainClusters(xyz, rgb, n, voxel * 2.5f)
        } else n
        // The arrays are copied only when clustering removed points, because keepMainClusters
        // compacts the kept points to the front.
        val outXyz = if (kept == n) xyz else xyz.copyOf(kept * 3)
        val outRgb = if (kept == n) rgb else rgb.copyOf(kept)
        // The output is in volume-local coordinates; grounding then shifts those coordinates.
        if (ground && kept > 0) groundInPlace(outXyz, kept)
        return ScanCloud(outXyz, outRgb, voxel)
    }

    companion object {
        private const val OFF = 1 shl 20
        // Minimum height above the support surface for a point to be kept.
        const val SUPPORT_MARGIN_M = 0.012f
        // Minimum raw depth confidence (0-255) for a pixel to be used.
        const val RAW_CONFIDENCE_MIN = 64
        // Below this many inside points from raw depth, the smoothed depth map is used as well.
        const val SMOOTH_FALLBACK_INSIDE = 60
        // Splat half-extent: ±SPLAT neighbor voxels per axis around a sparse feature point.
        private const val SPLAT = 2

        /** Union-find over 26-connected cells of size [cell]; points in components smaller than
         *  10% of the largest (at least 8) are dropped, unless no component holds 30% of the points. */
        fun keepMainClusters(xyz: FloatArray, rgb: IntArray, n: Int, cell: Float): Int {
            // Compacts the kept points to the front of xyz and rgb, keeping their order, and
            // returns how many were kept.
            if (n == 0) return 0
            // For example, n=1000 gives 2000, then 1024 after takeHighestOneBit, then a capacity
            // argument of 2048.
            val cells = LongIntMap((maxOf(16, n) * 2).takeHighestOneBit() * 2)
            val cellOf = IntArray(n)
            val keys = ArrayList<Long>()
            for (i in 0 until n) {
                val ix = floor(xyz[i * 3] / cell).toInt()
                val iy = floor(xyz[i * 3 + 1] / cell).toInt()
                val iz = floor(xyz[i * 3 + 2] / cell).toInt()
                val k = key(ix, iy, iz)
                var c = cells.get(k)
                if (c < 0) { c = keys.size; cells.put(k, c); keys.add(k) }
                cellOf[i] = c
            }
            val parent = IntArray(keys.size) { it }
            // Path halving: each step points a node at its grandparent, which shortens later
            // lookups.
            fun find(a: Int): Int { var x = a; while (parent[x] != x) { parent[x] = parent[parent[x]]; x = parent[x] }; return x }
            for ((c, k) in keys.withIndex()) {
                // Unpacks the key built by key() back into signed cell indices.
                val ix = ((k shr 42) and 0x1FFFFF).toInt() - OFF
                val iy = ((k shr 21) and 0x1FFFFF).toInt() - OFF
                val iz = (k and 0x1FFFFF).toInt() - OFF
                for (dx in -1..1) for (dy in -1..1) for (dz in -1..1) {
                    if (dx == 0 && dy == 0 && dz == 0) continue
                    val o = cells.get(key(ix + dx, iy + dy, iz + dz))
                    if (o >= 0) { val ra = find(c); val rb = find(o); if (ra != rb) parent[ra] = rb }
                }
            }
            val size = IntArray(keys.size)
            // Sizes count points per component root, not cells.
            for (i in 0 until n) size[find(cellOf[i])]++
            val best = size.maxOrNull() ?: return n
            // For example, with n=1000 and a largest mass of 250 points, 250 < 300, so every point
            // is kept.
            if (best < n * 0.3f) return n // no dominant mass -> keep everything
            // A largest mass of 500 gives minKeep 50; a largest mass of 40 gives the floor of 8.
            val minKeep = maxOf(8, (best * 0.1f).toInt()) // keep real furniture, drop strays
            var j = 0
            for (i in 0 until n) {
                if (size[find(cellOf[i])] >= minKeep) {
                    if (j != i) { xyz[j * 3] = xyz[i * 3]; xyz[j * 3 + 1] = xyz[i * 3 + 1]; xyz[j * 3 + 2] = xyz[i * 3 + 2]; rgb[j] = rgb[i] }
                    j++
                }
            }
            return j
        }

        /**
         * Uses the same packing as addPoint, with the signed index offset by OFF.
         */
        private fun key(ix: Int, iy: Int, iz: Int): Long =
            ((ix + OFF).toLong() shl 42) or ((iy + OFF).toLong() shl 21) or (iz + OFF).toLong()

        /** Shifts y so its 1st percentile sits at 0, and centres x/z on their 2nd-98th percentile range. */
        fun groundInPlace(xyz: FloatArray, n: Int) {
            // Each axis is copied and sorted separately, which costs O(n log n) per call.
            val ys = FloatArray(n); for (i in 0 until n) ys[i] = xyz[i * 3 + 1]; ys.sort()
            val xs = FloatArray(n); for (i in 0 until n) xs[i] = xyz[i * 3]; xs.sort()
            val zs = FloatArray(n); for (i in 0 until n) zs[i] = xyz[i * 3 + 2]; zs.sort()
            // The index is the floor of (size-1)·q. For n=1000, q=0.01 picks sorted index 9 and
            // q=0.98 picks index 979.
            fun pct(a: FloatArray, q: Double) = a[(((a.size - 1) * q).toInt()).coerceIn(0, a.size - 1)]
            val base = pct(ys, 0.01)
            val cx = (pct(xs, 0.02) + pct(xs, 0.98)) / 2f
            val cz = (pct(zs, 0.02) + pct(zs, 0.98)) / 2f
            // Afterwards the 1st-percentile height sits at 0, and the x/z percentile box is
            // centred on the origin.
            for (i in 0 until n) { xyz[i * 3] -= cx; xyz[i * 3 + 1] -= base; xyz[i * 3 + 2] -= cz }
        }
    }
}
