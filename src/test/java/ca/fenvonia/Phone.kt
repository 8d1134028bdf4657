/*
 * Gives Robolectric a camera and gives CameraX its configuration before any view asks for the
 * camera provider, so the QR tests and the example can bind an image analysis.
 */
package ca.fenvonia

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ProcessCameraProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** Gives Robolectric's phone a back camera, and CameraX the Camera2 configuration that a phone's merged manifest names. */
fun addBackCamera() {
  // CameraX accepts this configuration only before its provider is first obtained, so this must
  // run ahead of creating any scanner.
  ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig())
  val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
  shadowOf(characteristics).apply {
    set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
    set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
    set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
    set(
      CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
      intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
    )
    // Two formats times three sizes gives six output entries. YUV_420_888 is the format that image
    // analysis reads, and PRIVATE is the other; each comes at 1280x720, 640x480 and 320x240.
    val streams = StreamConfigurationMapBuilder.newBuilder()
    for (format in intArrayOf(ImageFormat.YUV_420_888, ImageFormat.PRIVATE)) {
      for (size in listOf(Size(1280, 720), Size(640, 480), Size(320, 240))) streams.addOutputSize(format, size)
    }
    set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build())
  }
  val cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
  // Registered as camera id 0, the only camera the phone has.
  shadowOf(cameras).addCamera("0", characteristics)
}
