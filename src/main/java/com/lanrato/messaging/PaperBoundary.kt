/*
 * Locates the outline of a sheet of paper in a grayscale frame, given as row-major luma values
 * with optional per-pixel color, and returns it as four normalized corners. find computes Sobel
 * edge strength, then flood-fills 8-connected regions under several rules: strong edges, pixels
 * brighter or darker than the median, and pixels shifted one way or the other in color. Each
 * region's pixels stay in the shared queue, where fit reduces them to a convex hull and then to a
 * quadrilateral. evaluate and evaluateColorOutline check that every side separates distinct pixels
 * and score the shape; the best candidate that stays clear of the frame edge wins, and color
 * candidates get one refinement pass. The strength, queue and seen buffers belong to the instance
 * and are overwritten by every call, so calls on one instance must not overlap.
 */
package com.lanrato.messaging

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * luma must hold width * height values; otherwise find returns the full image and confirms returns
 * false. chroma is used only when its length matches luma.
 */
class PaperBoundary(
    private val width: Int,
    private val height: Int,
    private val luma: IntArray,
    chroma: IntArray? = null,
) {
    /**
     * Color data of the wrong length is dropped, which skips every color pass in find and makes
     * the color support functions return 0.
     */
    private val warmth = chroma?.takeIf { it.size == luma.size }
    /**
     * Sobel magnitude per pixel. find writes only interior pixels, so the one-pixel border stays 0
     * for the life of the instance.
     */
    private val strength = IntArray(luma.size)
    /**
     * Breadth-first queue for the flood fills. A pixel is marked in seen before it is queued, so
     * it enters at most once per fill and luma.size slots always suffice; after a fill, the first
     * tail entries are the region that hull reads.
     */
    private val queue = IntArray(luma.size)
    private val seen = BooleanArray(luma.size)
    /**
     * Computed in Double; validFrame compares it with luma.size, and every area threshold is a
     * fraction of it.
     */
    private val frameArea = width.toDouble() * height

    /**
     * Converts the normalized crop to pixel corners. It accepts the crop if the corners pass the
     * luminance side checks as an unclipped shape or, with color data, the color outline check for
     * either polarity; none of these checks read strength, so find need not run first.
     */
    fun confirms(crop: ScanCrop): Boolean {
        if (!validFrame() || !ScanCrop.isValid(crop.corners)) return false
        val corners = pixels(crop.corners)
        // && binds tighter than ||, so the color checks run only when warmth is non-null and
        // evaluate has failed.
        return evaluate(corners) != null || warmth != null &&
            (evaluateColorOutline(corners, 1) != null || evaluateColorOutline(corners, -1) != null)
    }

    /**
     * Frames under 12 pixels on a side, or with a luma array of the wrong length, are rejected
     * before any indexing.
     */
    private fun validFrame() = width >= 12 && height >= 12 && frameArea == luma.size.toDouble()

    /**
     * Returns the highest-scoring complete candidate, or ScanCrop.fullImage when the frame is
     * invalid or nothing qualifies; with preferred given, only candidates containing that
     * normalized point are kept.
     */
    fun find(preferred: ScanPoint? = null): ScanCrop {
        if (!validFrame()) return ScanCrop.fullImage
        // Sobel gradient magnitude for every interior pixel.
        for (row in 1 until height - 1) {
            for (column in 1 until width - 1) {
                val index = row * width + column
                val horizontal = luma[index - width + 1] + 2 * luma[index + 1] + luma[index + width + 1] -
                    luma[index - width - 1] - 2 * luma[index - 1] - luma[index + width - 1]
                val vertical = luma[index + width - 1] + 2 * luma[index + width] + luma[index + width + 1] -
                    luma[index - width - 1] - 2 * luma[index - width] - luma[index - width + 1]
                // Takes the larger absolute component instead of the Euclidean norm, so the value
                // stays an integer; a vertical edge stepping from 0 to 255 gives horizontal = 4 *
                // 255 = 1020.
                strength[index] = maxOf(abs(horizontal), abs(vertical))
            }
        }

        val complete = mutableListOf<Candidate>()
        val clipped = mutableListOf<Candidate>()
        // Strongest threshold first. Each threshold starts with fresh seen flags, so one sheet can
        // yield a candidate at several thresholds, and the score decides between them later.
        intArrayOf(88, 44, 22).forEach { limit ->
            seen.fill(false)
            // Pre-marking the outer ring means no fill starts on it or steps onto it, so cell ±
            // width ± 1 always stays inside the arrays.
            for (column in 0 until width) {
                seen[column] = true
                seen[(height - 1) * width + column] = true
            }
            for (row in 1 until height - 1) {
                seen[row * width] = true
                seen[row * width + width - 1] = true
            }

            for (start in strength.indices) {
                // Every pixel at or above the limit that no region has claimed yet seeds a new
                // breadth-first fill.
                if (seen[start] || strength[start] < limit) continue
                var tail = 1
                queue[0] = start
                seen[start] = true
                var touchesEdge = false
                var head = 0
                while (head < tail) {
                    val cell = queue[head++]
                    val column = cell % width
                    val row = cell / width
                    // A region with any pixel within two pixels of the border is flagged as
                    // clipped; clipped regions are fitted too, but they only serve to veto
                    // complete ones.
                    if (column <= 1 || row <= 1 || column >= width - 2 || row >= height - 2) touchesEdge = true
                    for (dy in -1..1) {
                        for (dx in -1..1) {
                            val next = cell + dy * width + dx
                            if (seen[next] || strength[next] < limit) continue
                            seen[next] = true
                            queue[tail++] = next
                        }
                    }
                }
                // Regions under 24 pixels are skipped before the hull work.
                if (tail < 24) continue
                // fit must run here, before the next fill overwrites queue.
                fit(tail, touchesEdge)?.let { if (touchesEdge) clipped += it else complete += it }
            }
        }

        // Median brightness of the whole frame; the following passes look for regions clearly
        // brighter or clearly darker than it.
        val bright = median(luma, 0, 255)
        // With a median of 120 and contrast 12, the bright pass keeps pixels of 132 or more, and
        // the dark pass keeps pixels of 108 or less.
        intArrayOf(12, 23).forEach { contrast ->
            seen.fill(false)
            for (column in 0 until width) {
                seen[column] = true
                seen[(height - 1) * width + column] = true
            }
            for (row in 1 until height - 1) {
                seen[row * width] = true
                seen[row * width + width - 1] = true
            }
            for (start in strength.indices) {
                if (seen[start] || luma[start] < bright + contrast) continue
                var tail = 1
                queue[0] = start
                seen[start] = true
                var touchesEdge = false
                var head = 0
                while (head < tail) {
                    val cell = queue[head++]
                    val column = cell % width
                    val row = cell / width
                    if (column <= 1 || row <= 1 || column >= width - 2 || row >= height - 2) touchesEdge = true
                    for (dy in -1..1) {
                        for (dx in -1..1) {
                            val next = cell + dy * width + dx
                            if (seen[next] || luma[next] < bright + contrast) continue
                            seen[next] = true
                            queue[tail++] = next
                        }
                    }
                }
                // Filled regions are also capped at 90% of the frame, so a region spanning nearly
                // the whole image is never fitted.
                if (tail < 24 || tail > luma.size * 0.9) continue
                fit(tail, touchesEdge, filled = true)?.let { if (touchesEdge) clipped += it else complete += it }
            }
            seen.fill(false)
            for (column in 0 until width) {
                seen[column] = true
                seen[(height - 1) * width + column] = true
            }
            for (row in 1 until height - 1) {
                seen[row * width] = true
                seen[row * width + width - 1] = true
            }
            for (start in strength.indices) {
                if (seen[start] || luma[start] > bright - contrast) continue
                var tail = 1
                queue[0] = start
                seen[start] = true
                var touchesEdge = false
                var head = 0
                while (head < tail) {
                    val cell = queue[head++]
                    val column = cell % width
                    val row = cell / width
                    if (column <= 1 || row <= 1 || column >= width - 2 || row >= height - 2) touchesEdge = true
                    for (dy in -1..1) {
                        for (dx in -1..1) {
                            val next = cell + dy * width + dx
                            if (seen[next] || luma[next] > bright - contrast) continue
                            seen[next] = true
                            queue[tail++] = next
                        }
                    }
                }
                if (tail < 24 || tail > luma.size * 0.9) continue
                fit(tail, touchesEdge, filled = true)?.let { if (touchesEdge) clipped += it else complete += it }
            }
        }

        // Color passes run only when chroma was supplied with a matching length.
        warmth?.let { colors ->
            val neutral = median(colors, -255, 255)
            // Polarity -1 seeks regions shifted below neutral and 1 regions shifted above;
            // multiplying by the sign lets one comparison serve both.
            intArrayOf(-1, 1).forEach { polarity ->
                seen.fill(false)
                for (column in 0 until width) {
                    seen[column] = true
                    seen[(height - 1) * width + column] = true
                }
                for (row in 1 until height - 1) {
                    seen[row * width] = true
                    seen[row * width + width - 1] = true
                }
                for (start in strength.indices) {
                    // A seed needs a shift of at least 6 in the polarity direction and brightness
                    // no lower than the median luma.
                    if (seen[start] || (colors[start] - neutral) * polarity < 6 || luma[start] < bright) continue
                    var tail = 1
                    queue[0] = start
                    seen[start] = true
                    var touchesEdge = false
                    var head = 0
                    while (head < tail) {
                        val cell = queue[head++]
                        val column = cell % width
                        val row = cell / width
                        if (column <= 1 || row <= 1 || column >= width - 2 || row >= height - 2) touchesEdge = true
                        for (dy in -1..1) {
                            for (dx in -1..1) {
                                val next = cell + dy * width + dx
                                if (seen[next] || (colors[next] - neutral) * polarity < 6 || luma[next] < bright) continue
                                seen[next] = true
                                queue[tail++] = next
                            }
                        }
                    }
                    if (tail < 24 || tail > luma.size * 0.9) continue
                    fit(tail, touchesEdge, filled = true, polarity)?.let { if (touchesEdge) clipped += it else complete += it }
                }
                // A second color pass with a looser shift of 4 but brightness raised 6 or 12 above
                // the median. The mask is opened first, so strips narrower than three pixels no
                // longer join the sheet to similar surroundings.
                intArrayOf(6, 12).forEach { contrast ->
                    val mask = BooleanArray(luma.size) { index ->
                        (colors[index] - neutral) * polarity >= 4 &&
                            luma[index] >= bright + contrast
                    }
                    val solid = openMask(mask)
                    seen.fill(false)
                    for (column in 0 until width) {
                        seen[column] = true
                        seen[(height - 1) * width + column] = true
                    }
                    for (row in 1 until height - 1) {
                        seen[row * width] = true
                        seen[row * width + width - 1] = true
                    }
                    for (start in strength.indices) {
                        if (seen[start] || !solid[start]) continue
                        var tail = 1
                        queue[0] = start
                        seen[start] = true
                        var touchesEdge = false
                        var head = 0
                        while (head < tail) {
                            val cell = queue[head++]
                            val column = cell % width
                            val row = cell / width
                            if (column <= 1 || row <= 1 || column >= width - 2 || row >= height - 2) touchesEdge = true
                            for (dy in -1..1) {
                                for (dx in -1..1) {
                                    val next = cell + dy * width + dx
                                    if (seen[next] || !solid[next]) continue
                                    seen[next] = true
                                    queue[tail++] = next
                                }
                            }
                        }
                        if (tail < 24 || tail > luma.size * 0.9) continue
                        fit(tail, touchesEdge, filled = true, polarity)?.let { if (touchesEdge) clipped += it else complete += it }
                    }
                }
            }
        }

        // Complete candidates survive only if they contain preferred (when given) and no clipped
        // candidate encloses all four of their corners. Clipped candidates are never returned
        // themselves.
        val loose = complete.filter { candidate ->
            if (preferred != null && !candidate.contains(preferred)) return@filter false
            clipped.none { possible -> possible.encloses(candidate) }
        }
        // maxByOrNull keeps the first of equal scores.
        val found = loose.maxByOrNull { it.score } ?: return ScanCrop.fullImage
        // Color candidates get one refinement; the refined shape must pass the same eligibility
        // test, otherwise the unrefined corners are returned.
        if (found.colorPolarity != 0) {
            refineColorOutline(found)
                ?.takeIf { refined ->
                    eligible(preferred, clipped, refined)
                }
                ?.let { return ScanCrop(it.corners) }
        }
        return ScanCrop(found.corners)
    }

    /**
     * Applies to a single candidate the same preferred-point and enclosure test that find uses for
     * its filter.
     */
    private fun eligible(
        preferred: ScanPoint?,
        clipped: MutableList<Candidate>,
        candidate: Candidate,
    ): Boolean {
        if (preferred != null && !candidate.contains(preferred)) return false
        return clipped.none { possible -> possible.encloses(candidate) }
    }

    /**
     * Counting sort over minimum..maximum, with outside values clamped into the end buckets. It
     * returns the first bucket where the running count exceeds half the size: for 10, 20, 30, 40
     * the half is 2, the count reaches 3 at 30, and 30 is returned. An empty array never exceeds 0
     * and reaches the throw.
     */
    private fun median(values: IntArray, minimum: Int, maximum: Int): Int {
        val histogram = IntArray(maximum - minimum + 1)
        for (value in values) histogram[value.coerceIn(minimum, maximum) - minimum]++
        var seen = 0
        for (index in histogram.indices) {
            seen += histogram[index]
            if (seen > values.size / 2) return minimum + index
        }
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    // Keeps only pixels covered by a full 3x3 block of set mask pixels.
    private fun openMask(mask: BooleanArray): BooleanArray {
        // One loop does both steps: it finds each interior pixel whose full 3x3 block is set
        // (erosion) and sets that whole block in the result (dilation). Isolated pixels and strips
        // under three pixels wide disappear, while solid areas keep their extent.
        val eroded = BooleanArray(mask.size)
        for (row in 1 until height - 1) {
            for (column in 1 until width - 1) {
                val next = row * width + column
                if (
                    mask[next - 1] && mask[next] && mask[next + 1] &&
                    mask[next - width - 1] && mask[next - width] && mask[next - width + 1] &&
                    mask[next + width - 1] && mask[next + width] && mask[next + width + 1]
                ) {
                    eroded[next - 1] = true
                    eroded[next] = true
                    eroded[next + 1] = true
                    eroded[next - width - 1] = true
                    eroded[next - width] = true
                    eroded[next - width + 1] = true
                    eroded[next + width - 1] = true
                    eroded[next + width] = true
                    eroded[next + width + 1] = true
                }
            }
        }
        return eroded
    }

    /**
     * Generalized form of the flood-fill passes in find: matches decides membership, and the size
     * limits, the fit call and the sorting into complete or clipped follow the same pattern.
     */
    private fun collect(
        complete: MutableList<Candidate>,
        clipped: MutableList<Candidate>,
        filled: Boolean = false,
        colorPolarity: Int = 0,
        matches: (Int) -> Boolean,
    ) {
        seen.fill(false)
        for (column in 0 until width) {
            seen[column] = true
            seen[(height - 1) * width + column] = true
        }
        for (row in 1 until height - 1) {
            seen[row * width] = true
            seen[row * width + width - 1] = true
        }
        for (start in strength.indices) {
            if (seen[start] || !matches(start)) continue
            var tail = 1
            queue[0] = start
            seen[start] = true
            var touchesEdge = false
            var head = 0
            while (head < tail) {
                val cell = queue[head++]
                val column = cell % width
                val row = cell / width
                if (column <= 1 || row <= 1 || column >= width - 2 || row >= height - 2) touchesEdge = true
                for (dy in -1..1) {
                    for (dx in -1..1) {
                        val next = cell + dy * width + dx
                        if (seen[next] || !matches(next)) continue
                        seen[next] = true
                        queue[tail++] = next
                    }
                }
            }
            // && binds tighter than ||, so the 90% cap applies only when filled is set.
            if (tail < 24 || filled && tail > luma.size * 0.9) continue
            fit(tail, touchesEdge, filled, colorPolarity)?.let {
                if (touchesEdge) clipped += it else complete += it
            }
        }
    }

    /**
     * Z component of (b - a) × (c - a). With y growing downward, it is positive when a→b→c turns
     * clockwise on screen, and its absolute value is twice the triangle's area.
     */
    private fun cross(a: Point, b: Point, c: Point) = (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)

    /**
     * Shoelace formula in integer arithmetic, with the absolute value making the result
     * independent of winding. The square (0,0),(2,0),(2,2),(0,2) sums to 8 and gives 4.0.
     */
    private fun area(points: List<Point>): Double {
        var sum = 0
        for (index in points.indices) {
            val start = points[index]
            val end = points[(index + 1) % points.size]
            sum += start.x * end.y - start.y * end.x
        }
        return abs(sum) * 0.5
    }

    // Convex hull of the first `size` queued pixels, built from per-column extremes.
    private fun hull(size: Int): List<Point> {
        // Only the topmost and bottommost pixel of a column can be hull vertices, so the region is
        // cut to at most two points per column before the monotone chain.
        val topByColumn = IntArray(width) { height }
        val bottomByColumn = IntArray(width) { -1 }
        for (index in 0 until size) {
            val cell = queue[index]
            val column = cell % width
            val row = cell / width
            topByColumn[column] = minOf(topByColumn[column], row)
            bottomByColumn[column] = maxOf(bottomByColumn[column], row)
        }

        val upper = mutableListOf<Point>()
        val lower = mutableListOf<Point>()
        fun append(chain: MutableList<Point>, point: Point) {
            // Pops the previous point while the turn is not strictly clockwise, which also removes
            // collinear points. The upper chain runs left to right over column tops, and the lower
            // chain runs right to left over bottoms.
            while (chain.size > 1 && cross(chain[chain.lastIndex - 1], chain.last(), point) <= 0) chain.removeAt(chain.lastIndex)
            chain += point
        }

        for (column in 0 until width) {
            if (bottomByColumn[column] >= 0) append(upper, Point(column, topByColumn[column]))
        }
        for (column in width - 1 downTo 0) {
            if (bottomByColumn[column] >= 0) append(lower, Point(column, bottomByColumn[column]))
        }
        // The chains share their end columns; when an end column's top and bottom pixel coincide,
        // that point would appear twice and one copy is dropped.
        if (upper.last() == lower.first()) upper.removeAt(upper.lastIndex)
        if (lower.isNotEmpty() && upper.isNotEmpty() && lower.last() == upper.first()) lower.removeAt(lower.lastIndex)

        // Vertices run clockwise on screen, starting at the top of the leftmost column.
        return upper + lower
    }

    /**
     * Reduces the region now in queue to a scored quadrilateral or null. On a 640x480 frame (area
     * 307200), both the hull and the quad must cover 0.8% of it, about 2458 px². The quad must
     * keep 90% of the hull's area, and a filled region's pixel count must reach 55% of the quad's
     * area.
     */
    private fun fit(size: Int, clipped: Boolean, filled: Boolean = false, colorPolarity: Int = 0): Candidate? {
        val points = hull(size)
        if (points.size < 4) return null
        val originalArea = area(points)
        if (originalArea < frameArea * 0.008) return null
        // Drop the vertex spanning the smallest triangle until a quadrilateral remains.
        val quad = points.toMutableList()
        while (quad.size > 4) {
            var removeAt = 0
            // The cost of removing vertex 0 uses the last vertex as its predecessor; the strict
            // comparison below makes ties remove the earliest index.
            var loss = abs(cross(quad.last(), quad[0], quad[1 % quad.size]))
            for (index in 1 until quad.size) {
                val value = abs(cross(quad[(index + quad.lastIndex) % quad.size], quad[index], quad[(index + 1) % quad.size]))
                if (loss > value) {
                    loss = value
                    removeAt = index
                }
            }
            quad.removeAt(removeAt)
        }
        val quadArea = area(quad)
        if (quadArea < maxOf(frameArea * 0.008, originalArea * 0.9)) return null
        if (filled && size < quadArea * 0.55) return null
        // A color region that fails the luminance side test falls back to the color outline test,
        // but only when it is not clipped.
        return evaluate(quad, clipped) ?: if (!clipped && colorPolarity != 0) evaluateColorOutline(quad, colorPolarity) else null
    }

    /**
     * Orders the corners, rejects shapes with a side that is too short or lacks a consistent
     * brightness step, and scores by area weighted by the weakest side. clipped drops the border
     * margin and lets sides lying on the frame edge skip the support test.
     */
    private fun evaluate(corners: List<Point>, clipped: Boolean = false): Candidate? {
        if (!clipped) {
            // Unclipped shapes must keep every corner at least 3 pixels from the border.
            corners.forEach { corner ->
                if (corner.x < 3 || corner.x >= width - 3 || corner.y < 3 || corner.y >= height - 3) return null
            }
        }
        var first = 0
        // The order starts at the corner with the smallest x/width + y/height, the one nearest the
        // top-left in relative terms; rotating keeps the existing clockwise winding, which
        // Candidate.contains relies on.
        var key = corners[0].x.toFloat() / width + corners[0].y.toFloat() / height
        for (index in 1 until corners.size) {
            val next = corners[index].x.toFloat() / width + corners[index].y.toFloat() / height
            if (key > next) {
                first = index
                key = next
            }
        }
        val ordered = List(4) { corners[(first + it) % 4] }
        val crop = normalize(ordered)
        if (!ScanCrop.isValid(crop)) return null

        val shapeArea = area(ordered)
        var weakest = 1.0
        var resting = 0
        for (index in ordered.indices) {
            val a = ordered[index]
            val b = ordered[(index + 1) % ordered.size]
            val length = hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble())
            // The minimum side is 7 pixels or 3.5% of the shorter dimension, whichever is larger;
            // on 640x480 that is 16.8 pixels.
            if (length < maxOf(7.0, minOf(width, height) * 0.035)) return null
            // For clipped shapes, a side with both ends within 2 pixels of one frame edge is
            // counted as resting instead of being tested.
            if (clipped && onSameFrameEdge(a, b)) {
                resting++
                continue
            }
            var support = sideSupport(a, b, length)
            // Shapes under 5% of the frame get a second try, with the probe moved one pixel along
            // the normal each way and the better result kept.
            if (support < 0.68 && shapeArea < frameArea * 0.05) {
                support = maxOf(sideSupport(a, b, length, -1.0), sideSupport(a, b, length, 1.0))
            }
            weakest = minOf(weakest, support)
        }
        // A clipped shape needs one or two resting sides; none, three or four are rejected.
        if (weakest < 0.68 || clipped && (resting < 1 || resting >= 3)) return null
        // When the surroundings are busy, an unclipped quad is kept only if its interior shows
        // ruled dark lines.
        if (!clipped && hasTexturedSurroundings(ordered) && !hasPrintedDetail(ordered)) return null
        // The score is the area scaled between 0.65 and 1.0 by the weakest side; a weakest support
        // of 0.8 gives 0.93 times the area.
        return Candidate(crop, shapeArea * (0.65 + 0.35 * weakest))
    }

    /**
     * Divides by the last pixel index, so column width - 1 maps to exactly 1.0; pixels reverses
     * this up to rounding.
     */
    private fun normalize(points: List<Point>) = points.map {
        ScanPoint(it.x.toFloat() / (width - 1), it.y.toFloat() / (height - 1))
    }

    private fun pixels(points: List<ScanPoint>) = points.map {
        Point((it.x * (width - 1)).roundToInt(), (it.y * (height - 1)).roundToInt())
    }

    /**
     * Samples a grid every gap pixels (1% of the larger dimension, at least 2) outside the quad's
     * bounding box padded by 4, counting points whose central difference across or along reaches
     * 14. The result is true with at least 8 such points that also exceed 1% of the samples; 1500
     * samples need 16.
     */
    private fun hasTexturedSurroundings(corners: List<Point>): Boolean {
        val gap = maxOf(2, maxOf(width, height) / 100)
        val left = corners.minOf { it.x } - 4
        val right = corners.maxOf { it.x } + 4
        val top = corners.minOf { it.y } - 4
        val bottom = corners.maxOf { it.y } + 4
        var samples = 0
        var busyEdges = 0

        for (row in 1 until height - 1 step gap) {
            for (column in 1 until width - 1 step gap) {
                if (column in left..right && row in top..bottom) continue
                val index = row * width + column
                val across = abs(luma[index + 1] - luma[index - 1])
                val along = abs(luma[index + width] - luma[index - width])
                if (across >= 14 || along >= 14) busyEdges++
                samples++
            }
        }

        return busyEdges >= 8 && busyEdges * 100 > samples
    }

    // Looks for repeated dark lines (such as printed text rows) inside the quadrilateral.
    private fun hasPrintedDetail(corners: List<Point>): Boolean {
        // Two passes, one per pair of opposite sides. Each sample is a bilinear blend of the
        // corners: outwardRatio moves from start toward outward, and inwardRatio moves from the
        // start–outward side toward the opposite–inward side. Each of the 7 lines (outwardRatio
        // 0.2 to 0.8) therefore crosses the quad from 12% to 88% of its depth.
        repeat(2) { side ->
            val start = corners[side]
            val outward = corners[side + 1]
            val inward = corners[side + 2]
            val opposite = corners[(side + 3) % 4]
            // The sample count follows the longer of the two sides being crossed, about one sample
            // per pixel, clamped to 10..96.
            val samplesPerRule = maxOf(
                hypot((opposite.x - start.x).toDouble(), (opposite.y - start.y).toDouble()),
                hypot((inward.x - outward.x).toDouble(), (inward.y - outward.y).toDouble()),
            ).roundToInt().coerceIn(10, 96)
            val values = IntArray(samplesPerRule)
            var ruledLines = 0
            for (line in 1 until 8) {
                val outwardRatio = 0.1 + line * 0.1
                for (offset in values.indices) {
                    val inwardRatio = 0.12 + offset * (0.88 - 0.12) / values.lastIndex
                    val first = 1 - inwardRatio
                    val second = 1 - outwardRatio
                    val x = first * (second * start.x + outward.x * outwardRatio) +
                        inwardRatio * (second * opposite.x + inward.x * outwardRatio)
                    val y = first * (second * start.y + outward.y * outwardRatio) +
                        inwardRatio * (second * opposite.y + inward.y * outwardRatio)
                    values[offset] = luma[y.roundToInt() * width + x.roundToInt()]
                }
                var edges = 0
                var latestEdge = -4
                for (index in 2 until values.size - 2) {
                    // A dip counts when both samples two steps away are at least 15 brighter; dips
                    // within two samples of the previous one merge, so one thick line counts once.
                    val contrast = minOf(values[index - 2], values[index + 2]) - values[index]
                    if (contrast < 15) continue
                    if (index - latestEdge > 2) edges++
                    latestEdge = index
                }
                // A line with two or more dips counts as ruled. Two ruled lines in one pass are
                // enough, and the count restarts for the second pass.
                if (edges >= 2) ruledLines++
                if (ruledLines >= 2) return true
            }
        }
        return false
    }

    /**
     * Color counterpart of evaluate. Corners must sit 3 pixels inside the frame and the shape must
     * cover at least 2% of its area. Every side's support must be at least 0.48, with an average
     * of at least 0.73, and the interior must show printed detail; otherwise the result is null.
     */
    private fun evaluateColorOutline(corners: List<Point>, polarity: Int): Candidate? {
        corners.forEach { corner ->
            if (corner.x < 3 || corner.x >= width - 3 || corner.y < 3 || corner.y >= height - 3) return null
        }
        val shapeArea = area(corners)
        if (shapeArea < frameArea * 0.02) return null

        var first = 0
        var key = corners[0].x.toFloat() / width + corners[0].y.toFloat() / height
        for (index in 1 until corners.size) {
            val next = corners[index].x.toFloat() / width + corners[index].y.toFloat() / height
            if (key > next) {
                first = index
                key = next
            }
        }
        val ordered = List(4) { corners[(first + it) % 4] }
        val crop = normalize(ordered)
        if (!ScanCrop.isValid(crop)) return null

        val supports = List(4) { index -> colorSideSupport(ordered[index], ordered[(index + 1) % 4], polarity) }
        val accepted = supports.min() >= 0.48 && supports.average() >= 0.73
        return if (!accepted || !hasPrintedDetail(ordered)) {
            null
        } else {
            val straightness = supports.indices
                .map { straightColorSupport(Side(ordered[it], ordered[(it + 1) % 4]), polarity) }
                .average()
            // Straightness enters squared: an average of 0.5 gives 0.65 × 0.65 ≈ 0.42, while 1.0
            // keeps the full area times the average support.
            val score = shapeArea * supports.average() * (0.3 + 0.7 * straightness) *
                (0.3 + 0.7 * straightness)
            Candidate(crop, score, polarity)
        }
    }

    // Nudges each side inward along its normal to where the color edge is straightest.
    private fun refineColorOutline(candidate: Candidate): Candidate? {
        // For each side, tries moving each endpoint by 0 to 3 thirds of movement against the
        // normal (-dy, dx), toward the side that straightColorSupport samples at -2.5, and keeps
        // the placement with the best penalized straightness.
        val imageCorners = pixels(candidate.corners)
        val lines = imageCorners.indices.map { index ->
            val start = imageCorners[index]
            val end = imageCorners[(index + 1) % 4]
            val lineLength = hypot((end.x - start.x).toDouble(), (end.y - start.y).toDouble())
            val normalX = -(end.y - start.y) / lineLength
            val normalY = (end.x - start.x) / lineLength
            val reach = minOf(width, height) * 0.055
            // Capped at 5.5% of the shorter frame dimension and at 16% of the side. On 640x480
            // with a 100-pixel side that is min(26.4, 16) = 16, so each step moves an endpoint
            // about 5.3 pixels.
            val movement = minOf(reach, lineLength * 0.16)
            fun shiftedCorner(corner: Point, step: Int): Point {
                return Point(
                    (corner.x + normalX * movement * step / 3.0).roundToInt(),
                    (corner.y + normalY * movement * step / 3.0).roundToInt(),
                )
            }
            var chosen = Side(start, end)
            // The unmoved side gets a 0.08 bonus and each step costs 0.015, so moving both
            // endpoints 3 steps (cost 0.09) must raise straightness by more than 0.17.
            var bestScore = straightColorSupport(chosen, candidate.colorPolarity) + 0.08
            for (inward in -3..0) {
                val first = shiftedCorner(start, inward)
                for (outward in -3..0) {
                    val moved = Side(first, shiftedCorner(end, outward))
                    val score = straightColorSupport(moved, candidate.colorPolarity) -
                        (abs(inward) + abs(outward)) * 0.015
                    if (score > bestScore) {
                        chosen = moved
                        bestScore = score
                    }
                }
            }
            chosen
        }

        // New corner i is where refined side i - 1 meets refined side i. A parallel pair gives
        // null and abandons the refinement, and any result must pass evaluateColorOutline again.
        val refinedCorners = lines.indices.map { index ->
            lines[(index + lines.size - 1) % lines.size]
                .intersect(lines[index]) ?: return null
        }
        return evaluateColorOutline(refinedCorners, candidate.colorPolarity)
    }

    /**
     * Probes 24 points spread over 8% to 92% of the side, comparing pixels 2.5 pixels along the
     * normal with those 2.5 pixels against it. Each takes the larger of the brightness gain and
     * the polarity-signed color gain, clamped to 0..42 and scaled to 0..1; without color data the
     * result is 0.
     */
    private fun straightColorSupport(side: Side, polarity: Int): Double {
        val colors = warmth ?: return 0.0
        var support = 0.0
        val start = side.start
        val end = side.end
        val length = hypot((end.x - start.x).toDouble(), (end.y - start.y).toDouble())
        val normalX = -(end.y - start.y) / length
        val normalY = (end.x - start.x) / length
        repeat(24) { index ->
            val ratio = 0.08 + ((index + 0.5) * (0.92 - 0.08)) / 24
            val centerX = start.x + (end.x - start.x) * ratio
            val centerY = start.y + (end.y - start.y) * ratio

            fun sample(offset: Double): Pair<Int, Int> {
                val pixel = pixelIndex(centerX + normalX * offset, centerY + normalY * offset)
                return luma[pixel] to colors[pixel]
            }

            val sideValues = sample(-2.5)
            val paperValues = sample(2.5)
            val contrast = maxOf(
                paperValues.first - sideValues.first,
                (paperValues.second - sideValues.second) * polarity,
            )
            support += contrast.coerceIn(0, 42) / 42.0
        }
        return support / 24
    }

    /**
     * At each checkpoint (one per 4 pixels, 10 to 36 of them), probes nine offsets spanning reach
     * on either side of the line. A jump of 9 in brightness or 8 in signed color counts as a hit,
     * weighted down by 0.045 per offset step, so a hit found only at the outermost offset scores
     * 0.82.
     */
    private fun colorSideSupport(a: Point, b: Point, polarity: Int): Double {
        val colors = warmth ?: return 0.0
        val length = hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble())
        if (length < maxOf(7.0, minOf(width, height) * 0.035)) return 0.0
        val normalX = -(b.y - a.y) / length
        val normalY = (b.x - a.x) / length
        val reach = minOf(maxOf(2.0, minOf(width, height) * 0.027), length * 0.2)
        val depth = 4.0
        val checkpoints = (length / depth).toInt().coerceIn(10, 36)
        var support = 0.0
        repeat(checkpoints) { index ->
            val ratio = 0.08 + ((index + 0.5) * (0.92 - 0.08)) / checkpoints
            val originX = a.x + (b.x - a.x) * ratio
            val originY = a.y + (b.y - a.y) * ratio
            var spot = 0.0
            for (lateral in -4..4) {
                val offset = lateral * reach / depth

                fun pixel(distance: Double): Int =
                    pixelIndex(originX + normalX * (offset + distance), originY + normalY * (offset + distance))

                val inside = pixel(2.5)
                val outside = pixel(-2.5)
                val brightness = luma[inside] - luma[outside]
                val warmChange = (colors[inside] - colors[outside]) * polarity
                if (brightness >= 9 || warmChange >= 8) {
                    spot = maxOf(spot, 1.0 - abs(lateral) * 0.045)
                }
            }
            support += spot
        }
        return support / checkpoints
    }

    /**
     * Rounds and clamps to the frame, so a probe near or past the edge reads the nearest border
     * pixel.
     */
    private fun pixelIndex(x: Double, y: Double) =
        y.roundToInt().coerceIn(0, height - 1) * width + x.roundToInt().coerceIn(0, width - 1)

    /**
     * True when both endpoints lie within 2 pixels of the same frame edge.
     */
    private fun onSameFrameEdge(a: Point, b: Point) =
        max(a.x, b.x) <= 2 || min(a.x, b.x) >= width - 3 ||
            max(a.y, b.y) <= 2 || min(a.y, b.y) >= height - 3

    /**
     * At 8 to 36 checkpoints (one per 3 pixels), compares brightness 2.5 pixels on each side of
     * the line, shifted by phase along the normal. Steps of 8 or more are counted by direction and
     * the larger count wins: with 20 checkpoints, 15 brighter on one side, 3 on the other and 2
     * flat, the result is 0.75.
     */
    private fun sideSupport(a: Point, b: Point, length: Double, phase: Double = 0.0): Double {
        val normalX = -(b.y - a.y) / length
        val normalY = (b.x - a.x) / length
        val checkpoints = (length / 3).toInt().coerceIn(8, 36)
        var paperAbove = 0
        var paperBelow = 0
        repeat(checkpoints) { index ->
            val ratio = 0.08 + ((index + 0.5) * (0.92 - 0.08)) / checkpoints
            val x = a.x + (b.x - a.x) * ratio
            val y = a.y + (b.y - a.y) * ratio
            fun brightness(offset: Double): Int {
                val xIndex = (x + normalX * offset).roundToInt().coerceIn(0, width - 1)
                val yIndex = (y + normalY * offset).roundToInt().coerceIn(0, height - 1)
                return luma[yIndex * width + xIndex]
            }
            val contrast = brightness(phase + 2.5) - brightness(phase - 2.5)
            if (contrast >= 8) paperAbove++ else if (contrast <= -8) paperBelow++
        }
        return maxOf(paperAbove, paperBelow).toDouble() / checkpoints
    }

    /**
     * Pixel coordinates, with x as the column and y as the row.
     */
    private data class Point(val x: Int, val y: Int)

    /**
     * corners are normalized and run clockwise on screen from the top-left corner. colorPolarity
     * is 0 for luminance candidates and ±1 for color ones, and find checks it to decide on
     * refinement.
     */
    private data class Candidate(
        val corners: List<ScanPoint>,
        val score: Double,
        val colorPolarity: Int = 0,
    ) {
        /**
         * The point must lie on the inner side of all four edges for that winding, boundary
         * included; for the top edge (0,0)→(1,0), any point with y ≥ 0 passes.
         */
        fun contains(point: ScanPoint) = corners.indices.all {
            val a = corners[it]
            val b = corners[(it + 1) % 4]
            (b.x - a.x) * (point.y - a.y) >= (b.y - a.y) * (point.x - a.x)
        }

        /**
         * Every corner of other lies inside this quad; since fitted quads come from a convex hull
         * with vertices removed, that places the whole shape inside.
         */
        fun encloses(other: Candidate) = other.corners.all(::contains)
    }

    private data class Side(val start: Point, val end: Point) {
        /**
         * Intersects the infinite lines through both sides, not the segments, so the point may
         * fall beyond either end. amount is this side's parameter from Cramer's rule, scale is 0
         * for parallel lines, and the result is rounded to whole pixels.
         */
        fun intersect(other: Side): Point? {
            val width = end.x - start.x
            val height = end.y - start.y
            val otherWidth = other.end.x - other.start.x
            val otherHeight = other.end.y - other.start.y
            val scale = width * otherHeight - height * otherWidth
            if (scale == 0) return null
            val amount = ((other.start.x - start.x) * otherHeight -
                (other.start.y - start.y) * otherWidth).toDouble() / scale
            return Point(
                (start.x + width * amount).roundToInt(),
                (start.y + height * amount).roundToInt(),
            )
        }
    }
}
