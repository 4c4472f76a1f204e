package net.landalor.videoproof

import R.c_2

import U.A0_2
import U.O_2
import U.Y_2
import U.o0_2
import U.p_2
import U.q_2
import U.y_2

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner

import com.facebook.react.bridge.ReactContext
import com.google.common.util.concurrent.ListenableFuture

import e0.m_2

import java.io.File

import kotlin.math.max
import kotlin.math.min

import tb.s_2

import z.Z_2
import z.r0_2

// Live camera preview plus ONE MP4 per recording. CameraX is bound against the lifecycle
// owner found from the view's context. An overlay effect (c_2) on the video capture
// draws the rendered overlay bitmap into every recorded frame.
object VideoProofCamera {
  private var cameraProvider: ProcessCameraProvider? = null
  private var previewView: m_2? = null
  private var preview: Z_2? = null
  private var videoCapture: o0_2? = null

  // The effect is created on the first bind and reused across rebinds; it is released
  // only after unbinding (see unbindCamera).
  private var overlayEffect: c_2? = null

  // Bind state, mutated on the main thread.
  private var activeRecording: Y_2? = null
  /**
   * Keys have the form "back|quality|viewIdentityHash". bindCamera skips any request whose key is
   * already bound or pending.
   */
  private var boundKey: String? = null
  private var pendingKey: String? = null

  private var useBackCamera = true
  private var quality = "720p"
  private var pendingCallback: ((String?, Double, String?) -> Unit)? = null
  private var segmentFile: File? = null

  // Result of a finalized segment that arrived while no stopRecording was waiting;
  // handed to the next stopRecording.
  private var lastResult: s_2? = null

  private val mainHandler = Handler(Looper.getMainLooper())

  private val overlayRenderer = OverlayBitmapRenderer()
  private val clearPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
  private val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

  fun getOverlayRenderer(): OverlayBitmapRenderer = overlayRenderer

  fun attachView(view: m_2) {
    mainHandler.post { updateRotation(view) }
  }

  // Applies camera/quality changes by rebinding, or releases the camera when disabled.
  fun setConfig(view: m_2, enabled: Boolean, back: Boolean, quality: String) {
    mainHandler.post { applyConfig(view, back, quality, enabled) }
  }

  // Unbinds only if this view is still the current preview view.
  fun detachView(view: m_2) {
    mainHandler.post { unbindView(view) }
  }

  fun hasVideoCapture(): Boolean = videoCapture != null

  // Effect frame callback: clears the overlay canvas and draws the overlay bitmap,
  // centered on the crop rect and rotated back by the frame rotation.
  private fun onOverlayFrame(frame: R.b_2): Boolean {
    val canvas = frame.b()
    // Cleared first, so a frame gets an empty overlay when no model is set and render returns
    // null.
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    val rect = frame.a()

    // A 90/270 degree rotation swaps the frame's width and height.
    val rotation = frame.c()
    val swapped = rotation % 180 != 0
    val frameW = if (swapped) rect.height() else rect.width()
    val frameH = if (swapped) rect.width() else rect.height()
    // The overlay is laid out in a 16:9 box that fits the frame.
    val longSide = max(frameW, frameH).toFloat()
    // A 1920x1080 frame gives 1920x1080. A 1440x1080 frame is capped to 1440x810. A 1920x1080 rect
    // at rotation 90 gives a portrait 1080x1920.
    val shortSide = min(min(frameW, frameH).toFloat(), longSide * 9f / 16f)
    val longOut = 16f * shortSide / 9f
    val portrait = frameH >= frameW
    val outW = (if (portrait) shortSide else longOut).toInt()
    val outH = (if (portrait) longOut else shortSide).toInt()
    val bitmap = overlayRenderer.render(outW, outH) ?: return true

    // Bitmap center -> crop rect center, rotated by -rotation.
    val matrix = Matrix()
    // Order matters: move the bitmap center to the origin, rotate around it, then move it to the
    // crop rect center.
    matrix.postTranslate(-outW / 2f, -outH / 2f)
    matrix.postRotate(-rotation.toFloat())
    matrix.postTranslate(rect.exactCenterX(), rect.exactCenterY())
    canvas.drawBitmap(bitmap, matrix, overlayPaint)
    return true
  }

  private fun applyConfig(view: m_2, back: Boolean, quality: String, enabled: Boolean) {
    previewView = view
    useBackCamera = back
    // The quality cannot change during a recording.
    if (activeRecording == null) this.quality = quality
    if (enabled) bindCamera(view) else unbindCamera()
  }

  private fun unbindView(view: m_2) {
    if (previewView === view) {
      unbindCamera()
      previewView = null
    }
  }

  private fun bindCamera(view: m_2) {
    // The view identity is part of the key, so a new view rebinds even with unchanged settings.
    val key = "$useBackCamera|$quality|${System.identityHashCode(view)}"
    // Skip if this config is already bound or being bound, or while recording.
    if (key == boundKey || key == pendingKey || activeRecording != null) return
    val context = view.context
    val owner = findLifecycleOwner(context)
    if (owner == null) {
      Log.w(TAG, "No LifecycleOwner for the camera")
      return
    }
    // Set before the asynchronous wait. bindUseCases drops the request if an unbind or a newer
    // bind has changed it by then.
    pendingKey = key
    val future = ProcessCameraProvider.getInstance(context)
    future.addListener({ bindUseCases(key, future, view, owner) }, r0.c_2.i(context))
  }

  private fun bindUseCases(key: String, future: ListenableFuture<ProcessCameraProvider>, view: m_2, owner: LifecycleOwner) {
    // A newer bind or an unbind replaced this request.
    if (pendingKey != key) return
    // A recording started while waiting for the provider, so this bind is dropped.
    if (activeRecording != null) {
      pendingKey = null
      return
    }
    try {
      val provider = future.get()
      cameraProvider = provider
      provider.unbindAll()
      // The old use cases are unbound now, so a failed bind below leaves no capture behind.
      preview = null
      videoCapture = null

      val targetRotation = view.display?.rotation ?: Surface.ROTATION_0
      val previewBuilder = Z_2.a_2().b(targetRotation).j(0)
      previewBuilder.k(P.c_2.a_2().d(P.a_2.d).a())
      val previewUseCase = previewBuilder.e()

      val recorderBuilder = O_2.i_2()
        .f(y_2.d(
          if (quality == "1080p") U.v_2.c else U.v_2.b,
          p_2.b(U.v_2.a)))
      // Video bitrate: 8 Mbps at 1080p, 4 Mbps otherwise.
      recorderBuilder.g(if (quality == "1080p") 8_000_000 else 4_000_000)
      val recorder = recorderBuilder.c()
      val captureBuilder = o0_2.d_2(recorder).b(targetRotation)
      captureBuilder.k(0)
      val capture = captureBuilder.e()

      // Created lazily, once, with target 2 and callbacks on the main handler.
      val effect = overlayEffect ?: c_2(
        2,
        0,
        mainHandler,
        { throwable -> Log.e(TAG, "Overlay effect failed", throwable) }
      ).also {
        it.k0 { frame -> onOverlayFrame(frame) }
      }.also { overlayEffect = it }
      val group = r0_2.a_2().b(previewUseCase).b(capture).a(effect).c()

      val selector = if (useBackCamera) {
        z.p_2.c
      } else {
        z.p_2.d
      }
      provider.bindToLifecycle(owner, selector, group)
      previewUseCase.o0(view.surfaceProvider)
      preview = previewUseCase
      videoCapture = capture
      boundKey = key
    } catch (e: Exception) {
      Log.e(TAG, "Binding the camera failed", e)
      // Cleared so a later request with the same key is not skipped.
      boundKey = null
    } finally {
      // Cleared only if no newer request replaced it.
      if (pendingKey == key) pendingKey = null
    }
  }

  // Walks the context wrappers, then falls back to the React context's current activity.
  private fun findLifecycleOwner(context: Context): LifecycleOwner? {
    var c: Context? = context
    while (c != null) {
      if (c is LifecycleOwner) return c
      c = (c as? ContextWrapper)?.baseContext
    }
    return (context as? ReactContext)?.currentActivity as? LifecycleOwner
  }

  private fun onRecordingFinalized(file: File, onError: (String) -> Unit, event: A0_2) {
    if (event !is A0_2.a_2) return
    val durationMs = event.d().c() / 1e6
    // Success needs an existing, non-empty file and a positive duration. Otherwise the result
    // carries a null path and an error text.
    val ok = file.exists() && file.length() > 0 && durationMs > 0
    val error = if (ok) null else "Recording failed (${event.j()})"
    // Must be cleared before the unbindCamera call below, which does nothing while a recording is
    // active.
    activeRecording = null
    val callback = pendingCallback
    pendingCallback = null
    val result = s_2(if (ok) file.absolutePath else null, durationMs, error)
    // The view went away during the recording: release the camera now.
    if (previewView == null) unbindCamera()
    if (callback != null) {
      callback(result.a(), result.b(), result.c())
    } else {
      // No stopRecording yet: keep the result for the next one.
      lastResult = result
      // onError fires only when no stopRecording is waiting. A waiting callback receives the error
      // itself.
      if (!ok) onError(error ?: "Recording failed")
    }
  }

  // Starts a new segment file in the given directory and returns its path, or null
  // when no video capture is bound.
  fun startRecording(
    context: Context,
    directory: String,
    onError: (String) -> Unit
  ): String? {
    val capture = videoCapture ?: return null
    // Already recording: return the running segment's path.
    if (activeRecording != null) return segmentFile?.absolutePath
    val dir = File(directory.removePrefix("file://"))
    if (!dir.exists()) dir.mkdirs()
    // Drops a stale result so the next stopRecording cannot return an older segment.
    lastResult = null
    val file = File(dir, "segment-${System.currentTimeMillis()}.mp4")
    segmentFile = file
    // Rotation is fixed when recording starts. updateRotation leaves it alone until the recording
    // ends.
    previewView?.display?.rotation?.let { capture.W0(it) }
    val outputOptions = q_2.a_2(file).a()
    val pendingRecording = (capture.D0() as O_2).m0(context, outputOptions)
    // Without the RECORD_AUDIO permission, the segment is recorded without sound.
    val recordingCfg = if (r0.c_2.a(
        context,
        android.Manifest.permission.RECORD_AUDIO
      ) == android.content.pm.PackageManager.PERMISSION_GRANTED
    )
      pendingRecording.i() // audio
    else
      pendingRecording
    activeRecording = recordingCfg.h(r0.c_2.i(context)) { onRecordingFinalized(file, onError, it) }
    return file.absolutePath
  }

  fun stopRecording(callback: (String?, Double, String?) -> Unit) {
    mainHandler.post {
      // Runs on the main thread, like the finalize handling, so activeRecording, pendingCallback
      // and lastResult are read consistently.
      val recording = activeRecording
      if (recording == null) {
        // A segment may already have finished and left its result here.
        val last = lastResult
        lastResult = null
        if (last != null) {
          callback(last.a(), last.b(), last.c())
        } else {
          callback(null, 0.0, "Not recording")
        }
      } else {
        // Set before stopping, so the finalize event finds the callback waiting.
        pendingCallback = callback
        // The finalize event calls onRecordingFinalized, which delivers the result.
        recording.H()
      }
    }
  }

  private fun unbindCamera() {
    if (activeRecording != null) return // never unbind while recording
    // Cancels a bind in progress.
    pendingKey = null
    // Unbind first, release the effect only afterwards (delayed).
    val effect = overlayEffect
    cameraProvider?.unbindAll()
    // The effect is closed one second later, after the unbind. releaseEffect leaves it open if it
    // has become the current effect again.
    if (effect != null) mainHandler.postDelayed({ releaseEffect(effect) }, GL_RELEASE_DELAY_MS)
    // Cleared so the next bind creates a new effect instead of reusing the one scheduled for
    // release.
    overlayEffect = null
    preview = null
    videoCapture = null
    boundKey = null
  }

  // Closes the effect unless it is the current one again.
  private fun releaseEffect(effect: c_2) {
    if (overlayEffect !== effect) effect.close()
  }

  // Updates the use-case target rotation from the view's display rotation.
  private fun updateRotation(view: m_2) {
    if (previewView !== view || activeRecording != null) return
    val rotation = view.display?.rotation ?: return
    // The target rotation is written only when it actually changed.
    preview?.let { if (it.g0() != rotation) it.p0(rotation) }
    videoCapture?.let { if (it.E0() != rotation) it.W0(rotation) }
  }

  private const val TAG = "VideoProofCamera"

  private const val GL_RELEASE_DELAY_MS = 1000L
}
