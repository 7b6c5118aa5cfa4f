/*
 * Stand-in for the camera device, which Robolectric lacks: one back camera whose sensor sees the
 * picture that the run chooses (BackCamera.picture, a JPEG). Shadows of CameraX's PreviewView,
 * CameraController and LifecycleCameraController play it. Bound to a started lifecycle, the camera
 * streams: every 100 ms of the main looper's clock the PreviewView's stream state is STREAMING, the
 * analyzer gets the view's sensor-to-view transform through CameraController's own
 * updatePreviewViewTransform (as PreviewView hands it over for COORDINATE_SYSTEM_VIEW_REFERENCED),
 * and a YUV_420_888 frame of the picture at the analysis target size reaches the analyzer on its
 * executor, the next one only once it is closed. takePicture writes the picture into the file asked.
 */
package com.lanrato.messaging.stubs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.FlashState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.impl.TagBundle
import androidx.camera.view.CameraController
import androidx.camera.view.PreviewView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewGroup
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object BackCamera {
    /** What the sensor sees: every still is this file, every analysis frame this picture. */
    var picture: File? = null
}

@Implements(className = "androidx.camera.view.PreviewView", isInAndroidSdk = false)
class ShadowPreviewView : ShadowViewGroup() {
    @RealObject private lateinit var view: PreviewView
    private var controller: CameraController? = null

    @Implementation
    fun setController(controller: CameraController?) {
        this.controller?.let { Shadow.extract<ShadowCameraController>(it).preview = null }
        this.controller = controller
        controller?.let { Shadow.extract<ShadowCameraController>(it).preview = view }
    }
}

@Implements(className = "androidx.camera.view.CameraController", isInAndroidSdk = false)
open class ShadowCameraController {
    @RealObject private lateinit var controller: CameraController
    internal var preview: PreviewView? = null
    private var owner: LifecycleOwner? = null
    private var transform: Matrix? = null
    /** The picture as the analysis stream sees it, made once a binding. */
    private var sensor: Sensor? = null
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            stream()
            if (owner != null) handler.postDelayed(this, 100)
        }
    }

    @Implementation
    fun hasCamera(selector: CameraSelector) = selector.lensFacing == CameraSelector.LENS_FACING_BACK

    @Implementation
    fun takePicture(options: ImageCapture.OutputFileOptions, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
        val saved = runCatching {
            check(owner != null) { "Not bound to a camera" }
            // Only OutputFileOptions built on a File work in this stub: CameraX also accepts
            // MediaStore and OutputStream targets, but here those fail options.file!! and reach
            // onError as ERROR_FILE_IO.
            BackCamera.picture!!.copyTo(options.file!!, overwrite = true)
        }
        executor.execute {
            saved.onSuccess { callback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(it))) }
                .onFailure { callback.onError(ImageCaptureException(ImageCapture.ERROR_FILE_IO, it.toString(), it)) }
        }
    }

    protected fun open(owner: LifecycleOwner) {
        this.owner = owner
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, 100)
    }

    protected fun close() {
        owner = null
        transform = null
        sensor = null
        handler.removeCallbacks(tick)
        (preview?.previewStreamState as MutableLiveData?)?.value = PreviewView.StreamState.IDLE
    }

    private fun stream() {
        val state = owner?.lifecycle?.currentState ?: return
        if (state == Lifecycle.State.DESTROYED) return close()
        if (!state.isAtLeast(Lifecycle.State.STARTED)) return
        val view = preview
        (view?.previewStreamState as MutableLiveData?)?.takeIf { it.value != PreviewView.StreamState.STREAMING }
            ?.value = PreviewView.StreamState.STREAMING
        val analyzer = ReflectionHelpers.getField<ImageAnalysis.Analyzer?>(controller, "mAnalysisAnalyzer") ?: return
        val executor = ReflectionHelpers.getField<Executor?>(controller, "mAnalysisExecutor") ?: return
        val sensor = sensor ?: Sensor(
            BitmapFactory.decodeFile(BackCamera.picture?.path ?: return) ?: return,
            controller.imageAnalysisTargetSize?.resolution ?: Size(640, 480),
        ).also { sensor = it }
        if (view != null && view.width > 0 && view.height > 0) {
            // The view shows the whole sensor centred, fitted or filled as its scale type says.
            val across = view.width.toFloat() / sensor.width
            val down = view.height.toFloat() / sensor.height
            val scale = if (view.scaleType.name.startsWith("FIT")) min(across, down) else max(across, down)
            val matrix = Matrix().apply {
                setScale(scale, scale)
                postTranslate((view.width - sensor.width * scale) / 2, (view.height - sensor.height * scale) / 2)
            }
            if (matrix != transform) {
                transform = matrix
                ReflectionHelpers.callInstanceMethod<Unit>(
                    controller, "updatePreviewViewTransform", ClassParameter.from(Matrix::class.java, matrix)
                )
            }
        }
        val frame = sensor.frame()
        executor.execute { analyzer.analyze(frame) }
        // Unlike CameraX, whose analysis runs off the main thread and by default keeps only the
        // latest frame, this stub blocks the main looper until the analyzer closes the frame, for
        // at most ten seconds.
        frame.closed.await(10, TimeUnit.SECONDS)
    }

    /**
     * The picture scaled to the analysis size (its aspect kept), in planar YUV_420_888, BT.601 full
     * range as JPEG uses; sensor coordinates are the picture's pixels.
     */
    private class Sensor(picture: Bitmap, target: Size) {
        val width = picture.width
        val height = picture.height
        private val frameWidth = target.width / 2 * 2
        private val frameHeight = (frameWidth * height / width.toFloat()).roundToInt() / 2 * 2
        private val planes = arrayOf(ByteArray(frameWidth * frameHeight), ByteArray(frameWidth / 2 * (frameHeight / 2)), ByteArray(frameWidth / 2 * (frameHeight / 2)))

        init {
            val argb = IntArray(frameWidth * frameHeight)
            Bitmap.createScaledBitmap(picture, frameWidth, frameHeight, true).getPixels(argb, 0, frameWidth, 0, 0, frameWidth, frameHeight)
            for (index in argb.indices) {
                val r = argb[index] shr 16 and 0xff
                val g = argb[index] shr 8 and 0xff
                val b = argb[index] and 0xff
                planes[0][index] = (0.299 * r + 0.587 * g + 0.114 * b).roundToInt().toByte()
                val row = index / frameWidth
                val column = index % frameWidth
                if (row % 2 == 0 && column % 2 == 0) {
                    val at = row / 2 * (frameWidth / 2) + column / 2
                    planes[1][at] = (128 - 0.168736 * r - 0.331264 * g + 0.5 * b).roundToInt().coerceIn(0, 255).toByte()
                    planes[2][at] = (128 + 0.5 * r - 0.418688 * g - 0.081312 * b).roundToInt().coerceIn(0, 255).toByte()
                }
            }
        }

        fun frame() = Frame(
            frameWidth,
            frameHeight,
            planes.mapIndexed { index, bytes -> plane(bytes, if (index == 0) frameWidth else frameWidth / 2) }.toTypedArray(),
            ImmutableImageInfo.create(
                TagBundle.emptyBundle(),
                SystemClock.elapsedRealtimeNanos(),
                0,
                Matrix().apply { setScale(frameWidth.toFloat() / width, frameHeight.toFloat() / height) },
                FlashState.UNKNOWN,
            ),
        )

        private fun plane(bytes: ByteArray, stride: Int) = object : ImageProxy.PlaneProxy {
            private val buffer = ByteBuffer.wrap(bytes).asReadOnlyBuffer()
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = buffer
        }
    }

    private class Frame(
        private val width: Int,
        private val height: Int,
        private val planes: Array<ImageProxy.PlaneProxy>,
        private val info: ImageInfo,
    ) : ImageProxy {
        val closed = CountDownLatch(1)
        private var crop = Rect(0, 0, width, height)

        override fun close() = closed.countDown()
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) {
            crop = rect ?: Rect(0, 0, width, height)
        }
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getHeight() = height
        override fun getWidth() = width
        override fun getPlanes() = planes
        override fun getImageInfo() = info
        /**
         * An analyzer calling getImage gets null in this stub, whereas a CameraX camera frame
         * wraps a media Image.
         */
        override fun getImage(): Image? = null
    }

    companion object {
        @JvmStatic
        @Resetter
        fun reset() {
            BackCamera.picture = null
        }
    }
}

@Implements(className = "androidx.camera.view.LifecycleCameraController", isInAndroidSdk = false)
class ShadowLifecycleCameraController : ShadowCameraController() {
    @Implementation
    fun bindToLifecycle(owner: LifecycleOwner) = open(owner)

    @Implementation
    fun unbind() = close()
}
