/*
 * Runs a document-scanning camera screen with a CameraX preview, an overlay that outlines detected
 * paper and marks a tapped target, a shutter, a review button and a page counter.
 * ScanFrameAnalyzer works on analysis frames on a background executor. Its results are posted to
 * the main thread, filtered by target and freshness, and fed to StablePaperCapture, whose state
 * picks the hint or fires an automatic capture. Manual and automatic shots both leave through the
 * capture callback, while take, update, pageAccepted and edgesLost are driven from outside. start
 * must run before any frames flow, and after release, pending initialization and frames are
 * ignored.
 */
package com.lanrato.messaging

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.os.SystemClock
import android.util.Size
import android.view.GestureDetector
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.lanrato.messaging.NativeSurface.dp
import com.lanrato.messaging.NativeSurface.label
import com.lanrato.messaging.NativeSurface.rounded
import java.io.File
import java.util.concurrent.Executors

/**
 * The capture callback gets automatic = true only from the tracker's CAPTURE state, and its crop
 * is null on a manual shot taken before any page was seen.
 */
internal class ScanCameraView(
    context: Context,
    private val owner: LifecycleOwner,
    private val tracker: StablePaperCapture,
    private val capture: (crop: ScanCrop?, automatic: Boolean) -> Unit,
    review: () -> Unit,
    private val onFailure: () -> Unit
) : LinearLayout(context) {
    private val camera = LifecycleCameraController(context)
    /**
     * The main-thread executor runs the init listener, posted analyzer results and capture
     * callbacks, so every mutable field below is touched on the main thread only.
     */
    private val executor = ContextCompat.getMainExecutor(context)
    private val preview = PreviewView(context)
    /**
     * Analysis runs on its own single thread, which is shut down in release.
     */
    private val analysis = Executors.newSingleThreadExecutor()
    private val overlay: View
    private val hint: TextView
    private val shutter: Button
    private val done: Button
    private val count: TextView
    private val clearTarget = Button(context)
    private val analyzer: ScanFrameAnalyzer
    /**
     * The same stroke paint draws both the target circle and the paper outline.
     */
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0x4E, 0xED, 0xB8)
        style = Paint.Style.STROKE
        strokeWidth = dp(context, 3).toFloat()
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Holds the last observation accepted by frame; the manual shutter takes its crop. It is
     * cleared whenever the target changes or a frame is rejected.
     */
    private var latest: PaperObservation? = null
    /**
     * Holds four corners as interleaved x,y pairs (eight floats), drawn directly in overlay
     * coordinates.
     */
    private var outline: FloatArray? = null
    /**
     * Holds the resource id last passed to showHint. It starts at 0, so the first showHint call
     * always sets the text.
     */
    private var hintText = 0
    /**
     * Compared by equality with the point the analyzer echoes back, to tell which target a result
     * belongs to.
     */
    var selectedPoint: ScanPoint? = null
        private set
    /**
     * Becomes false when binding with analysis failed, which disables tap targeting.
     */
    private var targetingAvailable = true
    /**
     * Set by edgesLost and cleared by take; it switches the NEXT-state hint to the edges-lost
     * message.
     */
    private var missed = false
    private var streaming = false
    private var released = false
    private var canCapture = true

    init {
        orientation = VERTICAL
        val frame = FrameLayout(context)
        preview.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        preview.scaleType = PreviewView.ScaleType.FIT_CENTER
        val tap = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(event: MotionEvent) = true
            override fun onSingleTapUp(event: MotionEvent): Boolean {
                // A tap becomes a target only while capture is allowed, the preview is streaming,
                // analysis is bound, and the analyzer accepts those view coordinates.
                if (canCapture && streaming && targetingAvailable &&
                    analyzer.canSelect(event.x, event.y)
                ) {
                    selectPoint(ScanPoint(event.x, event.y))
                }
                return true
            }
        })
        preview.setOnTouchListener { _, event ->
            tap.onTouchEvent(event)
            // Returning false leaves PreviewView's own touch handling running after the detector
            // has seen the event.
            false
        }
        preview.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            // A resized preview invalidates the selected point's coordinates.
            if (selectedPoint != null && (
                    right - left != oldRight - oldLeft ||
                        bottom - top != oldBottom - oldTop
                )
            ) {
                // Clearing goes through selectPoint, so the analyzer and tracker are reset too.
                selectPoint(null)
            }
        }
        frame.setBackgroundColor(Color.BLACK)
        frame.addView(preview, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        overlay = object : View(context) {
            private val path = Path()

            override fun onDraw(canvas: Canvas) {
                selectedPoint?.let {
                    canvas.drawCircle(it.x, it.y, dp(context, 9).toFloat(), outlinePaint)
                }
                // The overlay draws nothing further until a frame supplies corners; the array must
                // hold at least eight values.
                val corners = outline ?: return
                // rewind reuses the path's storage on every draw.
                path.rewind()
                path.moveTo(corners[0], corners[1])
                for (index in 1 until 4) {
                    path.lineTo(corners[index * 2], corners[index * 2 + 1])
                }
                path.close()
                canvas.drawPath(path, outlinePaint)
            }
        }
        overlay.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        frame.addView(overlay, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        clearTarget.setText(R.string.scan_clear_target)
        clearTarget.isAllCaps = false
        clearTarget.setTextColor(Color.WHITE)
        clearTarget.background = rounded(context, 0xC52A3435.toInt(), 18, null)
        clearTarget.visibility = View.GONE
        clearTarget.setOnClickListener { selectPoint(null) }
        frame.addView(clearTarget, FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            dp(context, 48),
            Gravity.TOP or Gravity.START
        ).apply {
            topMargin = dp(context, 8)
            marginStart = dp(context, 8)
        })
        count = label(context, 15f, Color.WHITE, Typeface.BOLD).apply {
            background = rounded(context, 0xC52A3435.toInt(), 18, null)
            setPadding(dp(context, 12), dp(context, 6), dp(context, 12), dp(context, 6))
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        frame.addView(count, FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.END
        ).apply {
            topMargin = dp(context, 12)
            marginEnd = dp(context, 12)
        })
        hint = label(context, 14f, Color.WHITE).apply {
            text = context.getString(R.string.scan_find_paper)
            gravity = Gravity.CENTER
            background = rounded(context, 0xC52A3435.toInt(), 16, null)
            setPadding(dp(context, 12), dp(context, 6), dp(context, 12), dp(context, 6))
        }
        frame.addView(hint, FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        ).apply { bottomMargin = dp(context, 10) })
        // The camera frame takes all height left over, while the controls row below is fixed at
        // 88dp.
        addView(frame, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        val controls = FrameLayout(context)
        shutter = Button(context).apply {
            contentDescription = context.getString(R.string.scan_capture_page)
            background = rounded(context, Color.WHITE, 40, context.getColor(R.color.native_accent))
            val ripple = context.obtainStyledAttributes(
                intArrayOf(android.R.attr.selectableItemBackgroundBorderless)
            )
            try {
                foreground = ripple.getDrawable(0)
            } finally {
                ripple.recycle()
            }
            setOnClickListener {
                // The tracker is told about the shot, with latest possibly null, before the
                // capture callback runs.
                tracker.markCaptured(latest)
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                this@ScanCameraView.capture(latest?.crop, false)
            }
        }
        controls.addView(shutter, FrameLayout.LayoutParams(
            dp(context, 66),
            dp(context, 66),
            Gravity.CENTER
        ))
        done = Button(context).apply {
            setText(R.string.scan_review)
            isAllCaps = false
            setTextColor(context.getColor(R.color.native_accent))
            background = rounded(context, context.getColor(R.color.native_tint), 24, null)
            setOnClickListener { review() }
        }
        controls.addView(done, FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            dp(context, 48),
            Gravity.CENTER_VERTICAL or Gravity.END
        ))
        addView(controls, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(context, 88)))

        // The analyzer calls back on the analysis thread and the result is re-posted to the main
        // thread. For example, if the user taps target A while a frame for no target is in flight,
        // that result arrives with point null, no longer equals selectedPoint, and is dropped.
        analyzer = ScanFrameAnalyzer { page, corners, capturedAt, point ->
            // Results for a target other than the current one are dropped on the main thread.
            executor.execute {
                if (point == selectedPoint) this@ScanCameraView.frame(page, corners, capturedAt)
            }
        }
        // Stream state gates both the shutter and tap targeting, and it is refreshed on every
        // change.
        preview.previewStreamState.observe(owner, Observer { state ->
            streaming = state == PreviewView.StreamState.STREAMING
            updateShutter()
        })
    }

    /**
     * Configures use cases and sizes before binding: analysis asks for 640x480 frames and stills
     * for 1600x1200. The analyzer is attached here, so it only receives frames after start.
     */
    fun start() {
        camera.setEnabledUseCases(
            CameraController.IMAGE_CAPTURE or CameraController.IMAGE_ANALYSIS
        )
        camera.setImageAnalysisTargetSize(
            CameraController.OutputSize(Size(640, 480))
        )
        camera.setImageAnalysisAnalyzer(analysis, analyzer)
        camera.setImageCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
        camera.setImageCaptureTargetSize(
            CameraController.OutputSize(Size(1600, 1200))
        )
        val future = camera.initializationFuture
        future.addListener({
            // release may run before initialization finishes; this check skips binding in that
            // case.
            if (released) return@addListener
            try {
                future.get()
                // The back camera is preferred, and the front camera is used only when no back
                // camera exists.
                if (!camera.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
                    camera.cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA
                }
                // The controller is attached to the preview before binding so the preview shows
                // the bound stream.
                preview.controller = camera
                try {
                    camera.bindToLifecycle(owner)
                } catch (e: RuntimeException) {
                    // Fall back to preview and capture only; targeting needs the analysis use case.
                    camera.clearImageAnalysisAnalyzer()
                    targetingAvailable = false
                    camera.setEnabledUseCases(CameraController.IMAGE_CAPTURE)
                    // If this second bind also throws, the outer catch reports it through
                    // onFailure.
                    camera.bindToLifecycle(owner)
                    showHint(R.string.scan_batch_hint)
                }
            } catch (e: Exception) {
                // Any failure from the init future or from either bind ends in onFailure, with no
                // retry.
                onFailure()
            }
        }, executor)
    }

    private fun showHint(resource: Int) {
        // Repeated states call this on every frame, so an unchanged id returns early without
        // resetting the text.
        if (resource == hintText) return
        hintText = resource
        hint.setText(resource)
    }

    /**
     * Passing null clears the target. The analyzer learns of the new target first, and the
     * tracker, latest frame and outline are reset so nothing from the old target survives. The
     * clear button and hint follow the new state.
     */
    private fun selectPoint(point: ScanPoint?) {
        selectedPoint = point
        analyzer.viewTarget = point
        // Reset tracking and the drawn outline for the new target.
        tracker.interrupted()
        latest = null
        outline = null
        clearTarget.visibility = if (point == null) View.GONE else View.VISIBLE
        overlay.invalidate()
        showHint(
            if (point == null) R.string.scan_find_paper else R.string.scan_target_hint
        )
    }

    fun pageAccepted(targetAtShutter: ScanPoint?) {
        // Clear the target only if it is still the one that was set when the page was taken.
        if (targetAtShutter != null && selectedPoint == targetAtShutter) selectPoint(null)
    }

    /**
     * Handles one analyzer result on the main thread: it either resets tracking or stores the
     * frame, redraws, and acts on the tracker's state.
     */
    private fun frame(page: PaperObservation?, corners: FloatArray?, capturedAt: Long) {
        if (released) return
        // Stale frames, or frames arriving while capture isn't possible, reset the tracker.
        if (!streaming || !hasWindowFocus() || !canCapture ||
            SystemClock.elapsedRealtime() - capturedAt > FRESH_TIMEOUT_MS
        ) {
            tracker.interrupted()
            latest = null
            outline = null
            overlay.invalidate()
            return
        }
        latest = page
        outline = corners
        overlay.invalidate()
        // Only fresh frames reach the tracker, and its state chooses the hint or triggers an
        // automatic shot.
        when (val state = tracker.observe(page, capturedAt)) {
            StablePaperCapture.State.SEARCHING ->
                showHint(
                    if (selectedPoint == null) R.string.scan_find_paper
                    else R.string.scan_target_hint
                )
            StablePaperCapture.State.STEADY -> showHint(R.string.scan_hold_paper)
            StablePaperCapture.State.NEXT ->
                showHint(if (missed) R.string.scan_edges_lost else R.string.scan_next_sheet)
            StablePaperCapture.State.CAPTURE -> {
                // A CAPTURE state with no page crop returns without changing the hint or
                // capturing.
                val crop = page?.crop ?: return
                showHint(R.string.scan_next_sheet)
                shutter.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                this.capture(crop, true)
            }
        }
    }

    fun update(pages: Int, ready: Boolean) {
        // The counter shows pages against the PDF's page limit; ready controls whether any capture
        // is allowed.
        count.text = context.getString(R.string.scan_count, pages, ScanPdf.maxPages)
        done.visibility = if (pages > 0) View.VISIBLE else View.INVISIBLE
        canCapture = ready
        updateShutter()
    }

    private fun updateShutter() {
        // The shutter is usable only when capture is allowed, the stream is running and the view
        // is not released; otherwise it is dimmed to half opacity.
        shutter.isEnabled = canCapture && streaming && !released
        shutter.alpha = if (shutter.isEnabled) 1f else 0.5f
    }

    /**
     * Writes a still to file, and saved or failed runs on the main executor. A synchronous
     * RuntimeException from takePicture also ends in failed, so exactly one callback is reached
     * per normal call.
     */
    fun take(file: File, saved: () -> Unit, failed: () -> Unit) {
        missed = false
        try {
            camera.takePicture(
                ImageCapture.OutputFileOptions.Builder(file).build(),
                executor,
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(result: ImageCapture.OutputFileResults) = saved()
                    override fun onError(error: ImageCaptureException) = failed()
                }
            )
        } catch (e: RuntimeException) {
            failed()
        }
    }

    fun edgesLost() {
        // This also makes later NEXT states keep the edges-lost hint until the next take.
        missed = true
        showHint(R.string.scan_edges_lost)
    }

    fun release() {
        // The flag is set first so late init listeners and queued frames return early, and the
        // shutter is disabled with it. Then the analyzer, stream observer and preview controller
        // are detached before unbinding and stopping the analysis thread.
        released = true
        updateShutter()
        camera.clearImageAnalysisAnalyzer()
        preview.previewStreamState.removeObservers(owner)
        preview.controller = null
        camera.unbind()
        analysis.shutdown()
    }

    private companion object {
        /**
         * Holds the maximum age in milliseconds, measured on elapsedRealtime, of an analyzed frame
         * that may still drive tracking.
         */
        const val FRESH_TIMEOUT_MS = 400L
    }
}
