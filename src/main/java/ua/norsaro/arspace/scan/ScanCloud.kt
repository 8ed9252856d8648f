/*
 * Holds a point cloud as flat xyz floats with one packed RGB int per point, and converts it for
 * rendering, storage and PLY export. The init block scans every point once, so the bounds and
 * radius are fixed for the instance. subsample builds a new instance, which gets its own bounds.
 * write and read share one little-endian layout: a 16-byte header (magic, version, count, voxel),
 * then 16 bytes per point. writePly writes an ASCII header followed by 15 bytes per point.
 */
package ua.norsaro.arspace.scan

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt
import kotlin.text.Charsets

/**
 * Накопичена хмара world-поінтів.
 *
 * xyz — float[size*3], rgb — кольори пакованим Int (0xRRGGBB).
 */
class ScanCloud(
    val xyz: FloatArray,
    val rgb: IntArray,
    val voxel: Float
) {
    /**
     * The point count comes from rgb, so xyz must hold at least size*3 floats or the loops below
     * index past its end.
     */
    val size: Int get() = rgb.size

    val minX: Float
    val maxX: Float
    val minY: Float
    val maxY: Float
    val minZ: Float
    val maxZ: Float
    val radius: Float // макс. відстань від світової осі Y до точки

    init {
        // Each bound starts at its opposite extreme so the first point sets it.
        var x0 = Float.MAX_VALUE; var x1 = -Float.MAX_VALUE
        var y0 = Float.MAX_VALUE; var y1 = -Float.MAX_VALUE
        var z0 = Float.MAX_VALUE; var z1 = -Float.MAX_VALUE
        var r = 0f
        for (i in 0 until size) {
            val x = xyz[i * 3]; val y = xyz[i * 3 + 1]; val z = xyz[i * 3 + 2]
            x0 = minOf(x0, x); x1 = maxOf(x1, x)
            y0 = minOf(y0, y); y1 = maxOf(y1, y)
            z0 = minOf(z0, z); z1 = maxOf(z1, z)
            // Compares squared XZ distance and takes a single sqrt at the end; y is ignored, e.g.
            // point (3, 9, 4) gives 25 and a radius of 5.
            r = maxOf(r, x * x + z * z)
        }
        // With no points the loop never runs, so the bounds collapse to the origin instead of
        // keeping the sentinels; width, height and depth are then 0.
        if (size == 0) { x0 = 0f; x1 = 0f; y0 = 0f; y1 = 0f; z0 = 0f; z1 = 0f }
        minX = x0; maxX = x1; minY = y0; maxY = y1; minZ = z0; maxZ = z1
        radius = sqrt(r)
    }

    val width: Float get() = maxX - minX
    val height: Float get() = maxY - minY
    val depth: Float get() = maxZ - minZ

    /** Проста децимація до maxPoints (рівномірний крок). */
    fun subsample(maxPoints: Int): ScanCloud {
        // Returns this same instance, not a copy, when the cloud is already small enough.
        if (size <= maxPoints) return this
        // step is above 1 here; e.g. size 10 and maxPoints 4 give step 2.5 and source indices 0,
        // 2, 5, 7.
        val step = size.toDouble() / maxPoints
        val outP = FloatArray(maxPoints * 3)
        val outC = IntArray(maxPoints)
        for (i in 0 until maxPoints) {
            // The clamp keeps rounding in i*step from reaching size.
            val s = (i * step).toInt().coerceAtMost(size - 1)
            outP[i * 3] = xyz[s * 3]
            outP[i * 3 + 1] = xyz[s * 3 + 1]
            outP[i * 3 + 2] = xyz[s * 3 + 2]
            outC[i] = rgb[s]
        }
        return ScanCloud(outP, outC, voxel)
    }

    /** Перепакування для GL: [x,y,z,r,g,b] на точку (колір 0..1). */
    fun toGpuArray(): FloatArray {
        val a = FloatArray(size * 6)
        for (i in 0 until size) {
            val o = i * 6
            a[o] = xyz[i * 3]; a[o + 1] = xyz[i * 3 + 1]; a[o + 2] = xyz[i * 3 + 2]
            val c = rgb[i]
            // Unpacks the channels to 0..1; e.g. 0xFF8000 becomes 1.0, about 0.502, and 0.0.
            a[o + 3] = ((c shr 16) and 0xFF) / 255f
            a[o + 4] = ((c shr 8) and 0xFF) / 255f
            a[o + 5] = (c and 0xFF) / 255f
        }
        return a
    }

    companion object {
        private const val MAGIC = 1397899596
        private const val VERSION = 1

        /** Зберегти хмару у бінарний файл. */
        fun write(file: File, cloud: ScanCloud) {
            // header 16 + per point 4*4(float xyz + int color)
            val buf = ByteBuffer.allocate(16 + cloud.size * 16).order(ByteOrder.LITTLE_ENDIAN)
            // Field order must match read: magic, version, count, voxel.
            buf.putInt(MAGIC); buf.putInt(VERSION)
            buf.putInt(cloud.size); buf.putFloat(cloud.voxel)
            for (i in 0 until cloud.size) {
                buf.putFloat(cloud.xyz[i * 3])
                buf.putFloat(cloud.xyz[i * 3 + 1])
                buf.putFloat(cloud.xyz[i * 3 + 2])
                buf.putInt(cloud.rgb[i])
            }
            // writeBytes replaces any existing file; parent directories are created first.
            file.parentFile?.mkdirs()
            file.writeBytes(buf.array())
        }

        /**
         * Returns null for a missing file, a short header, a wrong magic value or a truncated
         * point block.
         */
        fun read(file: File): ScanCloud? {
            if (!file.exists()) return null
            val buf = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            if (buf.remaining() < 16 || buf.int != MAGIC) return null
            // The version is read only to advance to the count and is not compared.
            @Suppress("UNUSED_VARIABLE") val version = buf.int
            val n = buf.int
            val voxel = buf.float
            // Checks the count against the remaining bytes before allocating, so a truncated file
            // yields null rather than a buffer underflow.
            if (n < 0 || buf.remaining() < n * 16) return null
            val xyz = FloatArray(n * 3)
            val rgb = IntArray(n)
            for (i in 0 until n) {
                xyz[i * 3] = buf.float; xyz[i * 3 + 1] = buf.float; xyz[i * 3 + 2] = buf.float
                rgb[i] = buf.int
            }
            return ScanCloud(xyz, rgb, voxel)
        }

        /** Експорт у стандартний PLY (binary little-endian) — відкривається в CloudCompare/MeshLab. */
        fun writePly(file: File, cloud: ScanCloud) {
            val header = buildString {
                append("ply\n")
                append("format binary_little_endian 1.0\n")
                append("comment Created by CloudScan\n")
                append("element vertex ${cloud.size}\n")
                append("property float x\nproperty float y\nproperty float z\n")
                append("property uchar red\nproperty uchar green\nproperty uchar blue\n")
                append("end_header\n")
            }.toByteArray(Charsets.US_ASCII)
            // Each point takes 15 bytes: three 4-byte floats plus three 1-byte channels. The
            // header length is counted after ASCII encoding.
            val buf = ByteBuffer.allocate(header.size + cloud.size * 15)
                .order(ByteOrder.LITTLE_ENDIAN)
            buf.put(header)
            for (i in 0 until cloud.size) {
                buf.putFloat(cloud.xyz[i * 3])
                buf.putFloat(cloud.xyz[i * 3 + 1])
                buf.putFloat(cloud.xyz[i * 3 + 2])
                val c = cloud.rgb[i]
                // Only the low 24 bits are written, so any bits above the RGB channels are
                // dropped.
                buf.put(((c shr 16) and 0xFF).toByte())
                buf.put(((c shr 8) and 0xFF).toByte())
                buf.put((c and 0xFF).toByte())
            }
            file.parentFile?.mkdirs()
            file.writeBytes(buf.array())
        }
    }
}
