/*
 * Runs EurekaQrView through the module's view definition on a Robolectric activity and collects
 * every event the host receives. Frames are fed by hand: the test waits until CameraX has bound an
 * ImageAnalysis, pulls its analyzer out by reflection and hands it proxy frames whose Y plane
 * comes from qrPlane. It then checks the events, and whether the use case stays bound, after
 * lifecycle stops, prop changes and destruction.
 */
package ca.fenvonia.qr

import android.Manifest
import android.os.Looper
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ComponentActivity
import ca.fenvonia.addBackCamera
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EurekaQrViewTest {
  private val app = RuntimeEnvironment.getApplication()
  private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
  private val activity = controller.get()
  private val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  /**
   * Every event the host receives is appended here as a name-to-body pair, in order.
   */
  private val host = AppContext(app, activity).apply { onEvent = { _, name, body -> events += name to body } }

  private val definition = host.load(EurekaQrModule()).view!!
  private val onRead = "onRead" to mapOf("data" to "EurekaDraw-A1B2C3")

  /** The host creates the view through the module's definition, sets it active and shows it. */
  private fun scanner() = definition.createView(activity, host).also {
    definition.setProp(it, "active", true)
    activity.setContentView(it)
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun analysis(view: ExpoView) =
    EurekaQrView::class.java.getDeclaredField("analysis").apply { isAccessible = true }.get(view) as ImageAnalysis?

  /** The analyzer that the view bound, once CameraX has handed the provider over from its own threads. */
  private fun boundAnalyzer(view: ExpoView): ImageAnalysis.Analyzer {
    // Polls up to 500 times, about 5 s with the 10 ms sleeps, and idles the main looper on each
    // pass, because the provider and the analyzer arrive from CameraX's threads.
    val subscribed = ImageAnalysis::class.java.getDeclaredField("mSubscribedAnalyzer").apply { isAccessible = true }
    repeat(500) {
      shadowOf(Looper.getMainLooper()).idle()
      analysis(view)?.let { subscribed.get(it) as ImageAnalysis.Analyzer? }?.let { return it }
      Thread.sleep(10)
    }
    throw AssertionError("The camera was not bound.")
  }

  /**
   * Each method is answered by its name alone, so any method a caller does not list returns null.
   */
  private inline fun <reified T> proxy(crossinline answer: (String) -> Any?) =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T

  /** Hands the analyzer a camera frame whose Y plane holds the kit's QR, 1 s after the last one. */
  private fun read(analyzer: ImageAnalysis.Analyzer) {
    val plane = proxy<ImageProxy.PlaneProxy> {
      when (it) {
        "getBuffer" -> qrPlane("EurekaDraw-A1B2C3")
        "getRowStride" -> ROW_STRIDE
        "getPixelStride" -> PIXEL_STRIDE
        else -> null
      }
    }
    // Advances the main looper's clock by 1 s before handing over the frame.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    analyzer.analyze(proxy<ImageProxy> {
      when (it) {
        "getPlanes" -> arrayOf(plane)
        "getWidth", "getHeight" -> SIDE
        else -> null
      }
    })
    // Lets work posted to the main looper, such as the event, reach the host.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun withoutCameraPermissionItSendsOnError() {
    // No CAMERA permission is granted here, and the view reports exactly this one error.
    scanner()
    assertEquals(listOf("onError" to mapOf("message" to "Allow camera access to scan your kit label.")), events)
  }

  @Test
  fun readsOncePerStartAndUnbindsWhenStoppedInactiveOrDropped() {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    addBackCamera()
    val view = scanner()
    val analyzer = boundAnalyzer(view)
    // Two frames one second apart give only one onRead, because a read is sent once per start.
    read(analyzer)
    read(analyzer)
    assertEquals(listOf(onRead), events)

    val cameras = ProcessCameraProvider.getInstance(app).get()
    val first = analysis(view)!!
    assertTrue(cameras.isBound(first))
    // Stopping the activity unbinds the use case. Starting it again binds a new one, and a read
    // works once more.
    controller.pause().stop()
    assertFalse(cameras.isBound(first))
    controller.start()
    read(boundAnalyzer(view))
    assertEquals(listOf(onRead, onRead), events)

    val second = analysis(view)!!
    // Turning active off unbinds the use case, turning it on binds again, and destroying the view
    // unbinds that one too.
    definition.setProp(view, "active", false)
    assertFalse(cameras.isBound(second))
    definition.setProp(view, "active", true)
    boundAnalyzer(view)
    val third = analysis(view)!!
    definition.destroyView(view)
    assertFalse(cameras.isBound(third))
  }
}
