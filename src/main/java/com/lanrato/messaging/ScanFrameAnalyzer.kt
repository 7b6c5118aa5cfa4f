/*
 * Turns CameraX frames into paper detections and reports each result, with its outline mapped into
 * view coordinates, through deliver. analyze runs at most once every 135 ms. It samples the crop's
 * luma plane down to at most 256 samples on the longer side and, for three-plane YUV_420_888
 * frames, builds a matching chroma warmth grid. Both go to PaperObservation.detect, along with the
 * target and the previous crop. updateTransform, canSelect and viewTarget are reached from outside
 * the analysis path through volatile fields, while previousCrop, previousTarget and previous are
 * only touched inside analyze.
 */
package com.lanrato.messaging

import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import kotlin.math.roundToInt

/**
 * deliver always gets the timestamp and the target in use, and on any failure it gets null for the
 * observation and the outline; an outline holds x,y pairs for the four corners in view
 * coordinates.
 */
internal class ScanFrameAnalyzer(
    private val deliver: (PaperObservation?, FloatArray?, Long, ScanPoint?) -> Unit,
) : ImageAnalysis.Analyzer {
    @Volatile private var sensorToView: Matrix? = null

    /** The analyzed crop rectangle projected into current view coordinates. */
    @Volatile private var visibleImage: RectF? = null
    private var previousCrop: ScanCrop? = null
    private var previousTarget: ScanPoint? = null

    /** A view point selecting the page to track, or null. */
    @Volatile var viewTarget: ScanPoint? = null
    /**
     * Starting at -1000 lets the first frame pass the throttle without falling inside the 400 ms
     * tracking window.
     */
    private var previous = -1_000L

    override fun updateTransform(matrix: Matrix?) {
        // Setting visibleImage to null makes canSelect return false until the next analyzed frame
        // projects the crop again.
        sensorToView = matrix?.let { Matrix(it) }
        visibleImage = null
    }

    fun canSelect(x: Float, y: Float) = visibleImage?.contains(x, y) == true

    override fun getTargetCoordinateSystem() = ImageAnalysis.COORDINATE_SYSTEM_VIEW_REFERENCED

    override fun analyze(image: ImageProxy) {
        try {
            val now = SystemClock.elapsedRealtime()
            // Frames skipped here are still closed by the finally block.
            if (now - previous < 135) return
            val target = viewTarget
            // The previous crop is reused as a tracking hint only if the last analyzed frame is at
            // most 400 ms old and viewTarget is the same object; a new ScanPoint with equal
            // coordinates still drops tracking.
            val track = previousCrop?.takeIf { now - previous <= 400 && previousTarget === target }
            previousTarget = target
            previous = now
            val projection = sensorToView
            val crop = image.cropRect
            if (projection == null || crop.width() < 16 || crop.height() < 16) {
                previousCrop = null
                return deliver(null, null, now, target)
            }
            val sensorToBuffer = Matrix()
            // This holds the inverse of the sensor-to-buffer transform, so it maps buffer pixels
            // to sensor coordinates.
            if (!image.imageInfo.sensorToBufferTransformMatrix.invert(sensorToBuffer)) {
                visibleImage = null
                previousCrop = null
                return deliver(null, null, now, target)
            }
            // setConcat applies sensorToBuffer first and then projection, so buffer pixels go
            // through sensor space into view space.
            val cropToView = Matrix().apply { setConcat(projection, sensorToBuffer) }
            visibleImage = RectF(crop).apply(cropToView::mapRect)
            // Downscale so the longer side has at most 256 samples.
            val scale = (256f / maxOf(crop.width(), crop.height())).coerceAtMost(1f)
            val width = (crop.width() * scale).roundToInt().coerceAtLeast(2)
            val height = (crop.height() * scale).roundToInt().coerceAtLeast(2)
            val luma = samplePlane(image.planes[0], crop, width, height, 1) ?: run {
                previousCrop = null
                return deliver(null, null, now, target)
            }
            // The target becomes a 0..1 position within the crop, and a view point outside the
            // crop gives values outside that range.
            val reference = target?.let { point ->
                val viewToCrop = Matrix()
                if (!cropToView.invert(viewToCrop)) {
                    previousCrop = null
                    return deliver(null, null, now, target)
                }
                val cropPoint = floatArrayOf(point.x, point.y).also(viewToCrop::mapPoints)
                ScanPoint(
                    (cropPoint[0] - crop.left) / (crop.width() - 1),
                    (cropPoint[1] - crop.top) / (crop.height() - 1),
                )
            }
            val observation = PaperObservation.detect(
                width,
                height,
                luma,
                track,
                reference,
                sampleWarmth(image, width, height),
            )
            previousCrop = observation?.crop
            // Corners arrive normalized to the crop, so they are scaled back to buffer pixels and
            // then mapped to view, with x at even indices and y at odd ones.
            val outline = observation?.crop?.corners?.let { corners ->
                FloatArray(8) { index ->
                    val axis = index % 2
                    if (axis == 0) {
                        crop.left + corners[index / 2].x * (crop.width() - 1)
                    } else {
                        crop.top + corners[index / 2].y * (crop.height() - 1)
                    }
                }.also(cropToView::mapPoints)
            }
            deliver(observation, outline, now, target)
        } finally {
            image.close()
        }
    }

    /**
     * Returns two byte offsets per sample, and divisor 2 halves the pixel positions for
     * half-resolution chroma planes. For size 1920 and count 256 the step is about 7.53, so sample
     * 1 reads positions about 5.65 and 9.41, rounded.
     */
    private fun sampleOffsets(start: Int, size: Int, count: Int, divisor: Int, stride: Int): IntArray {
        val step = (size - 1f) / (count - 1)
        // When samples are at least 1.5 pixels apart, each one takes two
        // positions a quarter step to either side of its center.
        val alternation = if (step >= 1.5f) step * 0.25f else 0f
        return IntArray(count * 2) { index ->
            val local = if (index % 2 == 0) index / 2 * step - alternation else index / 2 * step + alternation
            (start + local.roundToInt().coerceIn(0, size - 1)) / divisor * stride
        }
    }

    private fun samplePlane(plane: ImageProxy.PlaneProxy, crop: Rect, width: Int, height: Int, divisor: Int): IntArray? {
        val xs = sampleOffsets(crop.left, crop.width(), width, divisor, plane.pixelStride)
        val ys = sampleOffsets(crop.top, crop.height(), height, divisor, plane.rowStride)
        val buffer = plane.buffer
        val base = buffer.position()
        // The last offsets are the largest, so this single check bounds every read below.
        if (base + ys.last() + xs.last() >= buffer.limit()) return null
        val out = IntArray(width * height)
        var at = 0
        for (row in 0 until height) {
            val upper = base + ys[row * 2]
            val lower = base + ys[row * 2 + 1]
            for (column in 0 until width) {
                // Averages the 2x2 positions, and the +2 rounds to nearest.
                out[at++] = ((buffer[upper + xs[column * 2]].toInt() and 0xff) +
                    (buffer[upper + xs[column * 2 + 1]].toInt() and 0xff) +
                    (buffer[lower + xs[column * 2]].toInt() and 0xff) +
                    (buffer[lower + xs[column * 2 + 1]].toInt() and 0xff) + 2) / 4
            }
        }
        return out
    }

    private fun sampleWarmth(image: ImageProxy, width: Int, height: Int): IntArray? {
        if (image.format != ImageFormat.YUV_420_888 || image.planes.size < 3) return null
        val blue = samplePlane(image.planes[1], image.cropRect, width, height, 2) ?: return null
        val red = samplePlane(image.planes[2], image.cropRect, width, height, 2) ?: return null
        for (index in red.indices) {
            // The value is (V-128)*1.4 minus (U-128)*1.8, clamped to ±255, so positive values lean
            // red.
            red[index] = (((red[index] - 128) * 14 - (blue[index] - 128) * 18) / 10).coerceIn(-255, 255)
        }
        return red
    }

}
