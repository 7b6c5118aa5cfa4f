/*
 * Turns a camera file into an upright, downscaled bitmap with a suggested paper crop, then warps a
 * chosen crop into a flat page saved as a size-limited JPEG. readCapture decodes with power-of-two
 * sampling and applies the EXIF orientation to both the pixels and any expected crop. It then
 * shrinks the result to the preview limit and lets suggest analyse luminance and red-blue arrays
 * through PaperBoundary. savePage takes that Capture plus a crop, rectifies it with a perspective
 * transform and retries lower JPEG qualities. Intermediate bitmaps are recycled as soon as a
 * replacement exists.
 */
package com.lanrato.messaging

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.media.ExifInterface
import java.io.File
import java.io.IOException
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

object ScanImages {
    /**
     * Longest side allowed for capture previews and rectified pages.
     */
    private const val maxDimension = 1_800
    /**
     * Largest accepted saved page, 900 KiB.
     */
    private const val maxPageBytes = 921_600L
    private const val maxCaptureBytes = 32L * 1024 * 1024

    data class Capture(val bitmap: Bitmap, val crop: ScanCrop)

    data class Page(val pdf: ScanPdf.Page, val preview: Bitmap)

    fun readCapture(file: File, expected: ScanCrop? = null): Capture {
        // Empty files and files over 32 MiB are rejected before any decoding.
        if (file.length() !in 1..maxCaptureBytes) throw IOException("Invalid camera image")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth < 2 || bounds.outHeight < 2) throw IOException("Invalid camera dimensions")
        var sample = 1
        // For a 4000x3000 capture the threshold is 2700, so sample becomes 2 and decoding yields
        // about 2000x1500, which resized then brings to 1800x1350.
        while (max(bounds.outWidth, bounds.outHeight) / sample > maxDimension * 1.5f) sample *= 2
        val decoded = BitmapFactory.decodeFile(
            file.path,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: throw IOException("Cannot decode camera image")
        val orientation = orientationMatrix(file)
        // The expected crop is given in the unrotated image's normalized space, so it is mapped
        // through the same matrix as the pixels.
        val uprightCrop = expected?.let { uprightCrop(it, orientation) }
        val upright = if (orientation.isIdentity) decoded else {
            Bitmap.createBitmap(
                decoded,
                0,
                0,
                decoded.width,
                decoded.height,
                orientation,
                true,
            ).also { if (it !== decoded) decoded.recycle() }
        }
        val preview = upright.resized(maxDimension)
        if (preview !== upright) upright.recycle()
        // Try a coarse analysis first, then a finer one if nothing better than the full image was found.
        val suggested = uprightCrop?.let {
            // suggest always yields a crop here, so the 448 pass runs only when the 320 pass
            // settled on the full image, and its answer is final.
            suggest(preview, 320, it)?.takeIf { crop -> crop != ScanCrop.fullImage }
                ?: suggest(preview, 448, it)
                ?: ScanCrop.fullImage
        } ?: ScanCrop.fullImage
        return Capture(preview, suggested)
    }

    private fun uprightCrop(raw: ScanCrop, transform: Matrix): ScanCrop? {
        val image = RectF(0f, 0f, 1f, 1f)
        // Mapping the unit square finds the shift the transform introduces, e.g. a 90° rotation
        // sends x to -1..0, so subtracting left = -1 moves the corner (1,0), mapped to (0,1), to
        // (1,1).
        transform.mapRect(image)
        val source = raw.corners.flatMap { listOf(it.x, it.y) }.toFloatArray()
        transform.mapPoints(source)
        val normalized = List(4) { ScanPoint(source[it * 2] - image.left, source[it * 2 + 1] - image.top) }
        // If the mapped order fails ScanCrop.isValid the reversed order is tried; null makes
        // readCapture fall back to the full image.
        val oriented = if (ScanCrop.isValid(normalized)) normalized else normalized.asReversed()
        if (!ScanCrop.isValid(oriented)) return null
        // Start the corner list at the top-left-most point.
        val start = oriented.indices.minBy { oriented[it].x + oriented[it].y }
        return ScanCrop(List(4) { oriented[(start + it) % 4] })
    }

    private fun orientationMatrix(file: File): Matrix {
        // An unreadable EXIF block counts as normal orientation.
        val orientation = runCatching {
            ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        return Matrix().apply {
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(270f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
                // These values give x' = y and y' = x; translation is irrelevant because
                // createBitmap and uprightCrop both re-anchor the result.
                ExifInterface.ORIENTATION_TRANSPOSE -> setValues(floatArrayOf(0f, 1f, 0f, 1f, 0f, 0f, 0f, 0f, 1f))
                // Here x' = -y and y' = -x.
                ExifInterface.ORIENTATION_TRANSVERSE -> setValues(floatArrayOf(0f, -1f, 0f, -1f, 0f, 0f, 0f, 0f, 1f))
            }
        }
    }

    private fun suggest(bitmap: Bitmap, analysisSize: Int, expected: ScanCrop): ScanCrop? {
        var analysis = bitmap
        // Halves stepwise with filtering but never below analysisSize: 1800 goes to 900, 450, then
        // 320 for the coarse pass, or 448 for the fine one.
        while (max(analysis.width, analysis.height) > analysisSize) {
            val half = (max(analysis.width, analysis.height) + 1) / 2
            val next = analysis.resized(max(analysisSize, half))
            // Only intermediates are recycled; the caller's bitmap is left alone.
            if (analysis !== bitmap && next !== analysis) analysis.recycle()
            analysis = next
        }

        return try {
            val pixels = IntArray(analysis.width * analysis.height)
            val chroma = IntArray(pixels.size)
            analysis.getPixels(pixels, 0, analysis.width, 0, 0, analysis.width, analysis.height)
            // Split each pixel into a red-blue difference and a weighted luminance.
            for (index in pixels.indices) {
                val pixel = pixels[index]
                chroma[index] = Color.red(pixel) - Color.blue(pixel)
                // The weights sum to 256, so the shift leaves a weighted mean in 0..255.
                pixels[index] = (
                    Color.red(pixel) * 54 +
                        Color.green(pixel) * 183 +
                        Color.blue(pixel) * 19
                    ) shr 8
            }
            val detector = PaperBoundary(analysis.width, analysis.height, pixels, chroma)
            val selected = detector.find(expected.center)
            when {
                // A detected boundary wins only if it is not the full image and agrees with the
                // expected crop; otherwise the expected crop is kept if the detector confirms it.
                selected != ScanCrop.fullImage && expected.matchesPreview(selected) -> selected
                detector.confirms(expected) -> expected
                else -> ScanCrop.fullImage
            }
        } finally {
            if (analysis !== bitmap) analysis.recycle()
        }
    }

    fun savePage(capture: Capture, crop: ScanCrop, file: File): Page {
        val rectified = rectify(capture.bitmap, crop)
        var retained: Bitmap? = null
        try {
            // Lower the JPEG quality until the page fits the size limit.
            listOf(86, 76, 62, 48).forEach { quality ->
                val encoded = file.outputStream().buffered().use {
                    rectified.compress(Bitmap.CompressFormat.JPEG, quality, it)
                }
                if (!encoded) throw IOException("Cannot encode page")
                // A zero-length file also fails this check and moves on to the next quality.
                if (file.length() in 1..maxPageBytes) {
                    // The preview's longest side is at most 680.
                    val preview = Bitmap.createScaledBitmap(
                        rectified,
                        scaled(rectified.width, rectified.height, 680),
                        scaled(rectified.height, rectified.width, 680),
                        true,
                    )
                    // A page already within 680 keeps its size, and createScaledBitmap can then
                    // return rectified itself, so the finally block must not recycle it.
                    retained = preview
                    return Page(
                        ScanPdf.Page(file, rectified.width, rectified.height),
                        preview,
                    )
                }
            }
            throw IOException("Scan page is too large")
        } catch (cause: Exception) {
            // Any failure, including the final size error, removes the partial file before
            // rethrowing.
            file.delete()
            throw cause
        } finally {
            if (retained !== rectified) rectified.recycle()
        }
    }

    private fun rectify(bitmap: Bitmap, crop: ScanCrop): Bitmap {
        val source = crop.corners.flatMap { listOf(it.x * bitmap.width, it.y * bitmap.height) }.toFloatArray()
        // Corners run top-left, top-right, bottom-right, bottom-left, so width takes the longer of
        // the top and bottom edges and height the longer side edge, each at least 2.
        val quadWidth = maxOf(distance(source, 0, 1), distance(source, 2, 3)).roundToInt().coerceAtLeast(2)
        val quadHeight = maxOf(distance(source, 1, 2), distance(source, 3, 0)).roundToInt().coerceAtLeast(2)
        // A 2400x1200 quad is reduced to 1800x900.
        val width = scaled(quadWidth, quadHeight, maxDimension)
        val height = scaled(quadHeight, quadWidth, maxDimension)
        val destination = floatArrayOf(
            0f,
            0f,
            width.toFloat(),
            0f,
            width.toFloat(),
            height.toFloat(),
            0f,
            height.toFloat(),
        )
        val transform = Matrix()
        // Returns false for degenerate quads such as collinear corners.
        if (!transform.setPolyToPoly(source, 0, destination, 0, 4)) {
            throw IOException("Invalid scan crop")
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            val canvas = Canvas(this)
            // The white fill shows wherever the warped source does not cover the page.
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(bitmap, transform, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        }
    }

    private fun distance(points: FloatArray, first: Int, second: Int): Float = hypot(
        points[first * 2] - points[second * 2],
        points[first * 2 + 1] - points[second * 2 + 1],
    )

    private fun Bitmap.resized(maxSize: Int): Bitmap = Bitmap.createScaledBitmap(
        this,
        scaled(width, height, maxSize),
        scaled(height, width, maxSize),
        true,
    )

    /**
     * Keeps the aspect ratio and never enlarges: scaled(1000, 3000, 680) gives 1000*680/3000 =
     * 226.67, rounded to 227.
     */
    private fun scaled(size: Int, other: Int, maximum: Int): Int = if (max(size, other) <= maximum) {
        size
    } else {
        (size.toFloat() * maximum / max(size, other)).roundToInt().coerceAtLeast(1)
    }
}
