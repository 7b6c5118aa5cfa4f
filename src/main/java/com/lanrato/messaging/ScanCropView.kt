/*
 * Draws a captured bitmap fitted into the view, darkens everything outside a ScanCrop and lets the
 * user drag its corners. onSizeChanged computes the on-screen image rectangle that x, y and the
 * touch mapping all depend on. While that rectangle is empty, nothing is drawn and touches are
 * declined. A gesture grabs the nearest corner on ACTION_DOWN. Each ACTION_MOVE maps the finger
 * back into normalized coordinates and passes the crop through moveCorner, and change stores the
 * result, reports it to onChange and redraws.
 */
package com.lanrato.messaging

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot

/**
 * The crop editor: photograph, mask and corner controls.
 *
 * The outside of the region is darkened, and each corner has a handle
 * that can be dragged within the image.
 */
internal class ScanCropView(
    context: Context,
    private val capture: ScanImages.Capture,
    initial: ScanCrop,
    private val onChange: (ScanCrop) -> Unit,
) : View(context) {
    private var crop = initial
    private val image = RectF() // the photograph on-screen
    private val path = Path() // the crop
    private val mask = Path() // everything outside of it
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val margin = NativeSurface.dp(context, 23)

    private val handle = NativeSurface.dp(context, 9)
    /**
     * This is the touch radius for grabbing a corner, much larger than the drawn handle radius.
     */
    private val grip = NativeSurface.dp(context, 46)

    // The corner that the current gesture drags and the corner's
    // offset from the finger - otherwise the corner would jump onto
    // the touch point.
    private var active = -1
    private var offset = PointF()

    init {
        contentDescription = context.getString(R.string.scan_corner_controls)
    }

    /** Resets the crop to the whole image. */
    fun fullImage() = change(ScanCrop.fullImage)

    /**
     * onChange is called on every move event, even when moveCorner returned the same crop.
     */
    private fun change(value: ScanCrop) {
        crop = value
        onChange(value)
        invalidate()
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        // Fit the photograph; the corner handles may stick out over it.
        val bitmap = capture.bitmap
        // Example: a 1080×1200 view with a 60 px margin and a 2000×1500 bitmap gives scale
        // min(0.48, 0.72) = 0.48. That yields a 960×720 image and the rectangle (60, 240, 1020,
        // 960).
        val scale = minOf(
            (width - margin * 2f) / bitmap.width, (height - margin * 2f) / bitmap.height
        )
        // A view too small for the margins leaves the image empty, which disables drawing and
        // touch.
        if (scale <= 0f) {
            image.setEmpty()
            return
        }
        val w = bitmap.width * scale
        val h = bitmap.height * scale
        image.set((width - w) / 2f, (height - h) / 2f, (width + w) / 2f, (height + h) / 2f)
    }

    private fun x(point: ScanPoint) = image.left + image.width() * point.x

    private fun y(point: ScanPoint) = image.top + image.height() * point.y

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (image.isEmpty) return
        paint.style = Paint.Style.FILL
        // Setting a color also sets the alpha, so alpha is reset here to draw the bitmap opaque
        // whatever the shared paint was left with.
        paint.alpha = 255
        canvas.drawBitmap(capture.bitmap, null, image, paint)

        path.reset()
        crop.corners.forEachIndexed { position, corner ->
            if (position == 0) {
                path.moveTo(x(corner), y(corner))
            } else {
                path.lineTo(x(corner), y(corner))
            }
        }
        path.close()

        // Darken the image outside the crop: even-odd fill of the image
        // rectangle together with the crop shape.
        mask.reset()
        mask.fillType = Path.FillType.EVEN_ODD
        mask.addRect(image, Path.Direction.CW)
        // Where the two shapes overlap, the even-odd rule leaves the area unfilled, so only the
        // area outside the crop is darkened.
        mask.addPath(path)
        paint.color = 0xAA111B17.toInt()
        canvas.drawPath(mask, paint)

        paint.color = 0xFFFAFEFC.toInt()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = NativeSurface.dp(context, 2).toFloat()
        canvas.drawPath(path, paint)

        paint.style = Paint.Style.FILL
        crop.corners.forEachIndexed { position, corner ->
            paint.color = if (active == position) 0xFF81E0B6.toInt() else 0xFFFAFEFC.toInt()
            canvas.drawCircle(x(corner), y(corner), handle.toFloat(), paint)
            paint.color = 0xFF0B6A4F.toInt()
            // The smaller dark disc drawn over the larger one leaves a 2 dp ring, which is
            // highlighted for the dragged corner.
            canvas.drawCircle(
                x(corner), y(corner), (handle - NativeSurface.dp(context, 2)).toFloat(), paint
            )
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (image.isEmpty) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only react within a radius around a handle: a
                // misplaced tap must not shift a corner.
                val distances = crop.corners.map { corner ->
                    hypot(x(corner) - event.x, y(corner) - event.y)
                }
                // With no corners, minByOrNull gives null, which is mapped to -1.
                val nearest = distances.indices.minByOrNull { distances[it] } ?: -1
                active = if (nearest >= 0 && distances[nearest] <= grip) nearest else -1
                // Returning false on ACTION_DOWN declines the gesture, so the view receives none
                // of its later events.
                if (active < 0) return false
                val corner = crop.corners[active]
                offset = PointF(x(corner) - event.x, y(corner) - event.y)
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                if (active < 0) return false
                // This inverts x and y: the finger position plus the saved offset, relative to the
                // image and divided by its size. Points past the image edge are clamped by
                // moveCorner.
                change(
                    crop.moveCorner(
                        active,
                        ScanPoint(
                            (event.x + offset.x - image.left) / image.width(),
                            (event.y + offset.y - image.top) / image.height(),
                        ),
                    )
                )
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                active = -1
                invalidate()
                // Only a completed gesture counts as a click; a cancelled one just releases the
                // corner.
                if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
            }
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}
