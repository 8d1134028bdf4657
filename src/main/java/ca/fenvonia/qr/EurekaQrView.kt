/*
 * Embeds a CameraX preview in an Expo view and scans back-camera frames for QR codes, sending the
 * first decoded value through onRead and failures through onError. The camera runs only while the
 * scanner is requested active, the view is attached and the host activity is at least STARTED.
 * Scanner toggles, window attach and detach, and lifecycle events all lead to startIfReady or
 * stopCamera. A generation counter is bumped on every start and stop, so provider callbacks,
 * frames and events from an earlier session discard themselves.
 */
package ca.fenvonia.qr

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import android.util.Size
import android.view.ViewGroup
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class EurekaQrView(
  context: Context,
  appContext: AppContext
) : ExpoView(context, appContext) {
  private val onRead by MapEventDispatcher()
  private val onError by MapEventDispatcher()

  private val mainExecutor = ContextCompat.getMainExecutor(context)
  private val worker = Executors.newSingleThreadExecutor()
  private val decoder = QrDecoder()
  /**
   * Each start takes a new ticket and each stop increments the counter, so async work holding an
   * older ticket is ignored.
   */
  private val generation = AtomicInteger(0)
  private val previewView = PreviewView(context).apply {
    implementationMode = PreviewView.ImplementationMode.COMPATIBLE
    scaleType = PreviewView.ScaleType.FILL_CENTER
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
  }
  private var owner: LifecycleOwner? = null
  private var provider: ProcessCameraProvider? = null
  private var preview: Preview? = null
  private var analysis: ImageAnalysis? = null
  private var requestedActive = false
  private var destroyed = false
  /**
   * True while the camera provider future is pending, so a second start request is not issued
   * meanwhile.
   */
  private var starting = false
  /**
   * Written and read only on the worker thread, to throttle decoding.
   */
  private var lastFrameAt = 0L

  /**
   * Ties the camera to the activity: stopped on ON_STOP, restarted on ON_START if still requested.
   */
  private val lifecycleObserver = LifecycleEventObserver { _, event ->
    when (event) {
      Lifecycle.Event.ON_START -> startIfReady()
      Lifecycle.Event.ON_STOP -> stopCamera()
      Lifecycle.Event.ON_DESTROY -> destroy()
      else -> Unit
    }
  }

  init {
    addView(previewView)
  }

  fun setScannerActive(active: Boolean) {
    // Repeating the current value does nothing.
    if (requestedActive == active) return
    requestedActive = active
    if (active) startIfReady() else stopCamera()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    val nextOwner = appContext.currentActivity as? LifecycleOwner
    // The observer is moved only when the activity changes, so re-attaching to the same one adds
    // no second observer.
    if (owner !== nextOwner) {
      owner?.lifecycle?.removeObserver(lifecycleObserver)
      owner = nextOwner
      // Adding the observer replays ON_START when the activity is already started, and that starts
      // the camera once.
      nextOwner?.lifecycle?.addObserver(lifecycleObserver)
    }
  }

  override fun onDetachedFromWindow() {
    stopCamera()
    owner?.lifecycle?.removeObserver(lifecycleObserver)
    owner = null
    super.onDetachedFromWindow()
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    // The preview always fills this view, in this view's own coordinates.
    previewView.layout(0, 0, right - left, bottom - top)
  }

  @Suppress("DEPRECATION")
  private fun startIfReady() {
    val currentOwner = owner
    // A non-null analysis means a session is already bound.
    if (destroyed || !requestedActive || !isAttachedToWindow || starting || analysis != null ||
      currentOwner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) != true) {
      return
    }
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      onError(mapOf("message" to "Allow camera access to scan your kit label."))
      return
    }
    val ticket = generation.incrementAndGet()
    // Shared by every frame of this session, so the session reports at most one value.
    val delivered = AtomicBoolean(false)
    starting = true
    val future = ProcessCameraProvider.getInstance(context)
    future.addListener({
      // If stopCamera ran while the provider loaded, the ticket no longer matches and this result
      // is dropped.
      if (destroyed || ticket != generation.get() || !requestedActive || !isAttachedToWindow) return@addListener
      starting = false
      try {
        val nextProvider = future.get()
        val nextPreview = Preview.Builder().build()
        // Asks for 1280x720 analysis frames, falling back to the closest lower size, then higher.
        val selector = ResolutionSelector.Builder()
          .setResolutionStrategy(
            ResolutionStrategy(Size(1280, 720), ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER)
          ).build()
        val nextAnalysis = ImageAnalysis.Builder()
          .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
          .setResolutionSelector(selector)
          .build()
        nextPreview.setSurfaceProvider(previewView.surfaceProvider)
        nextAnalysis.setAnalyzer(worker) { analyze(it, ticket, delivered) }
        // Stored before binding so that stopCamera in the catch block can unbind a partial setup.
        provider = nextProvider
        preview = nextPreview
        analysis = nextAnalysis
        nextProvider.bindToLifecycle(currentOwner, CameraSelector.DEFAULT_BACK_CAMERA, nextPreview, nextAnalysis)
      } catch (_: Exception) {
        stopCamera()
        onError(mapOf("message" to "Cannot open the camera. Close other camera apps, then try again."))
      }
    }, mainExecutor)
  }

  private fun analyze(image: ImageProxy, ticket: Int, delivered: AtomicBoolean) {
    try {
      if (ticket != generation.get() || delivered.get()) return
      val now = SystemClock.elapsedRealtime()
      // With frames at 0, 150 and 220 ms, the 150 ms frame is skipped (150 < 200) and the 220 ms
      // frame is decoded.
      if (now - lastFrameAt < 200) return
      lastFrameAt = now
      val plane = image.planes.firstOrNull() ?: return
      val value = decoder.decode(plane.buffer, image.width, image.height, plane.rowStride, plane.pixelStride) ?: return
      if (ticket != generation.get() || !delivered.compareAndSet(false, true)) return
      mainExecutor.execute {
        // The view may have stopped between decoding and this main-thread run, so the state is
        // checked again.
        if (!destroyed && requestedActive && isAttachedToWindow && ticket == generation.get() &&
          owner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true) {
          onRead(mapOf("data" to value))
        }
      }
    } catch (_: Exception) {
      // A frame that fails to decode is skipped; the next frame is tried.
    } finally {
      // CameraX delivers no further frames until each ImageProxy is closed.
      image.close()
    }
  }

  private fun stopCamera() {
    // Invalidates any pending provider callback and frames already in flight.
    generation.incrementAndGet()
    starting = false
    analysis?.clearAnalyzer()
    // Unbinds only the use cases that exist; when none do, nothing is unbound.
    listOfNotNull(preview, analysis).takeIf { it.isNotEmpty() }?.let { provider?.unbind(*it.toTypedArray()) }
    analysis = null
    preview = null
  }

  fun destroy() {
    // After the first call the worker is shut down and destroyed blocks every later start.
    if (destroyed) return
    destroyed = true
    stopCamera()
    owner?.lifecycle?.removeObserver(lifecycleObserver)
    owner = null
    worker.shutdown()
  }
}
