/*
 * Finds a paper outline in a luma frame, keeping the previous crop when the new detection agrees
 * with it, and reduces the area inside the crop to a 12x12 grid of tones with the mean removed.
 * Two observations are then compared on those tones and on their corner positions, with samePage
 * combining both checks. A full-image crop yields no observation.
 */
package com.lanrato.messaging

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

class PaperObservation(
    val crop: ScanCrop,
    private val tones: IntArray
) {
    companion object {
        private const val grid = 12
        private const val samplesPerCell = 7

        fun detect(
            width: Int,
            height: Int,
            luma: IntArray,
            previous: ScanCrop? = null,
            preferred: ScanPoint? = null,
            chroma: IntArray? = null
        ): PaperObservation? {
            val boundary = PaperBoundary(width, height, luma, chroma)
            val detected = boundary.find(preferred)
            // Every corner must stay within 0.024 of its previous position on both axes, and the
            // summed x and summed y must each move less than 0.032. A uniform drift of 0.01 per
            // corner passes the per-corner check but sums to 0.04 and fails.
            val similarStart = previous != null &&
                detected.corners.zip(previous.corners).all { (a, b) ->
                    max(abs(a.x - b.x), abs(a.y - b.y)) <= 0.024f
                } &&
                abs(detected.corners.sumOf { it.x.toDouble() } -
                    previous.corners.sumOf { it.x.toDouble() }) < 0.032 &&
                abs(detected.corners.sumOf { it.y.toDouble() } -
                    previous.corners.sumOf { it.y.toDouble() }) < 0.032
            // The previous crop survives only if the preferred point (when given) lies inside it,
            // the detection is either full-image or similar to it, and the boundary still confirms
            // it.
            val useDetected = previous == null ||
                (preferred != null && !previous.containsPoint(preferred)) ||
                (detected != ScanCrop.fullImage && !similarStart) ||
                !boundary.confirms(previous)
            val crop = if (useDetected || previous == null) detected else previous
            if (crop == ScanCrop.fullImage) return null
            val corners = crop.corners
            val a = corners[0]; val b = corners[1]; val c = corners[2]; val d = corners[3]
            val tones = IntArray(grid * grid)
            // Average bilinear luma samples over a grid laid across the inner part of the crop.
            for (cellY in 0 until grid) {
                for (cellX in 0 until grid) {
                    var total = 0f
                    for (sampleY in 0 until samplesPerCell) {
                        for (sampleX in 0 until samplesPerCell) {
                            // Each cell's seven samples span about 1.7 cell widths centred on the
                            // cell, so neighbouring cells overlap. Across the grid, u runs from
                            // about 0.076 to 0.924, avoiding the crop edges.
                            val u = 0.1f + (0.8f * (cellX - 0.5f + (sampleX + 0.5f) * 2f / samplesPerCell) / grid)
                            val v = 0.1f + (0.8f * (cellY - 0.5f + (sampleY + 0.5f) * 2f / samplesPerCell) / grid)
                            // Bilinear map inside the quadrilateral, with a to b as one edge and d
                            // to c as the opposite edge, scaled to pixel coordinates.
                            val px = ((
                                (a.x * (1f - u) + b.x * u) * (1f - v) +
                                (d.x * (1f - u) + c.x * u) * v
                            ) * (width - 1))
                            val py = ((
                                (a.y * (1f - u) + b.y * u) * (1f - v) +
                                (d.y * (1f - u) + c.y * u) * v
                            ) * (height - 1))
                            val x = px.toInt()
                            val y = py.toInt()
                            val fx = px - x
                            val fy = py - y
                            // Blends the 2x2 pixel neighbourhood at the index, weighted by the
                            // fractional offsets fx and fy.
                            val index = y * width + x
                            val top = index + width
                            total += (1f - fy) * (luma[index] * (1f - fx) + luma[index + 1] * fx) +
                                    fy * (luma[top] * (1f - fx) + luma[top + 1] * fx)
                        }
                    }
                    tones[cellY * grid + cellX] = (total / (samplesPerCell * samplesPerCell)).roundToInt()
                }
            }
            // Subtracting the mean makes the tones ignore a uniform brightness change.
            val mean = tones.average().roundToInt()
            for (index in tones.indices) tones[index] -= mean
            return PaperObservation(crop, tones)
        }
    }

    // Twice the signed area of the crop outline.
    private val small =
        abs((0 until crop.corners.size).sumOf { index ->
            val a = crop.corners[index]
            val b = crop.corners[(index + 1) % crop.corners.size]
            a.x.toDouble() * b.y - a.y.toDouble() * b.x
        }) < 0.1

    /**
     * Eighteen percent of the shortest edge, clamped to 0.008 to 0.018; for example, a shortest
     * edge of 0.05 gives 0.009.
     */
    private val positionTolerance =
        (((0 until crop.corners.size)
            .minOf { index ->
                val a = crop.corners[index]
                val b = crop.corners[(index + 1) % crop.corners.size]
                hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble()).toFloat()
            } * 0.18f)).coerceIn(0.008f, 0.018f)

    fun samePage(other: PaperObservation): Boolean {
        if (sameContent(other)) return true
        // The block comparison is reached only when the content differs, the crop's doubled area
        // is under 0.1, and the corners are within tolerance.
        if (!small || !samePosition(other)) return false
        var totalDifference = 0
        // Compare summed tone differences over 3x3 blocks of cells.
        for (row in 0 until grid step 3)
            for (column in 0 until grid step 3) {
                val difference = (0 until 3).sumOf { dy ->
                    (0 until 3).sumOf { dx ->
                        val index = (row + dy) * grid + column + dx
                        tones[index] - other.tones[index]
                    }
                }
                val magnitude = abs(difference)
                if (magnitude > 315) return false
                totalDifference += magnitude
            }
        return totalDifference < 2_016
    }

    fun sameContent(other: PaperObservation): Boolean {
        var distance = 0
        var largeCells = 0
        for (index in tones.indices) {
            val cellDistance = abs(tones[index] - other.tones[index])
            distance += cellDistance
            if (cellDistance > 23) largeCells += 1
        }
        // Fewer than one in twelve cells (at most 11 of 144) may differ by more than 23, and the
        // summed distance must stay under 1296, a mean of under 9 per cell.
        return largeCells * 12 < tones.size && distance < tones.size * 9
    }

    fun samePosition(other: PaperObservation): Boolean =
        crop.corners.zip(other.crop.corners).all { (a, b) ->
            max(abs(a.x - b.x), abs(a.y - b.y)) <= positionTolerance
        }

}
