/*
 * Models a four-corner document crop in normalized image coordinates and the geometry on it.
 * Corners change one at a time through moveCorner, which clamps the new point to the image and
 * keeps the old crop whenever isValid rejects the result, so crops edited that way stay convex and
 * clockwise. containsPoint relies on that clockwise order for its edge tests, and matchesPreview
 * runs fitsInside in both directions to compare two crops.
 */
package com.lanrato.messaging

/**
 * Corners of the document region inside an image.
 *
 * Points are normalized to the image, (0, 0 at the top left;
 * 1, 1 at the bottom right), listed clockwise from the top left.
 */
data class ScanCrop(val corners: List<ScanPoint>) {
    /**
     * This is the plain average of the four corners, so for fullImage it is (0.5, 0.5).
     */
    val center: ScanPoint
        get() = ScanPoint(
            x = (corners.sumOf { it.x.toDouble() } / 4.0).toFloat(),
            y = (corners.sumOf { it.y.toDouble() } / 4.0).toFloat(),
        )

    /**
     * Whether a point in normalized image space lies inside the
     * region, with a small tolerance on the edges.
     *
     * The edges need not be parallel to the image borders, since each
     * corner can be moved on its own.
     */
    fun containsPoint(point: ScanPoint): Boolean {
        // An empty crop counts as containing every point.
        if (corners.isEmpty()) return true
        for (index in corners.indices) {
            val start = corners[index]
            val end = corners[(index + 1) % 4]
            val along = (end.x - start.x) * (point.y - start.y)
            val across = (end.y - start.y) * (point.x - start.x)
            // The cross product of the edge with the vector to the point is non-negative on the
            // inner side for clockwise corners in y-down space. For example, top edge (0,0)→(1,0)
            // with point (0.5,0.5) gives 0.5 ≥ 0. Because the comparison is negated, a NaN point
            // also counts as outside.
            if (!(along >= across - 1e-5f)) return false
        }
        return true
    }

    private fun fitsInside(crop: ScanCrop, field: ScanCrop): Boolean {
        // Test each corner of crop pulled a quarter of the way toward
        // its center against the other region.
        val center = crop.center
        if (crop.corners.isEmpty()) return true
        for (corner in crop.corners) {
            val insetCorner = ScanPoint(
                x = center.x * 0.25f + corner.x * 0.75f,
                y = center.y * 0.25f + corner.y * 0.75f,
            )
            // With corner (0, 0) and center (0.5, 0.5), the tested point is (0.125, 0.125), so
            // small differences near the corners are tolerated.
            if (!field.containsPoint(insetCorner)) return false
        }
        return true
    }

    /**
     * Whether this crop and the other one cover roughly the same
     * region: each one's inset corners lie inside the other.
     */
    fun matchesPreview(other: ScanCrop): Boolean {
        return fitsInside(this, other) && fitsInside(other, this)
    }

    fun moveCorner(index: Int, point: ScanPoint): ScanCrop {
        val updated = corners.toMutableList()
        updated[index] = ScanPoint(point.x.coerceIn(0f, 1f), point.y.coerceIn(0f, 1f))
        // An invalid result returns the receiver unchanged, so a drag that would fold the region
        // just stops.
        return if (isValid(updated)) ScanCrop(updated) else this
    }

    companion object {
        /**
         * Whether there are four corners inside the image that turn the
         * same way at every corner, so the region neither collapses nor
         * intersects itself.
         */
        fun isValid(points: List<ScanPoint>): Boolean {
            if (points.size != 4) return false
            if (points.any { it.x !in 0f..1f || it.y !in 0f..1f }) return false
            for (index in points.indices) {
                val first = points[index]
                val second = points[(index + 1) % 4]
                val third = points[(index + 2) % 4]
                val cross =
                    (second.x - first.x) * (third.y - second.y) -
                    (second.y - first.y) * (third.x - second.x)
                // Every turn must be clockwise by more than 0.001. For fullImage's first turn,
                // (0,0)→(1,0)→(1,1), the cross product is 1. A zero or negative value means a
                // straight, reversed or crossing corner.
                if (cross <= 0.001f) return false
            }
            return true
        }

        /** The whole image. */
        val fullImage = ScanCrop(
            listOf(
                ScanPoint(0f, 0f),
                ScanPoint(1f, 0f),
                ScanPoint(1f, 1f),
                ScanPoint(0f, 1f),
            )
        )

        /** Suggests a starting crop from the image's brightness values. */
        fun suggest(width: Int, height: Int, brightness: IntArray): ScanCrop =
            PaperBoundary(width, height, brightness).find()
    }
}
