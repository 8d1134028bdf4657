/*
 * Checks QrDecoder on camera-like Y planes built by qrPlane, which EurekaQrViewTest also feeds to
 * the scanner: both polarities decode, while bad geometry and short buffers give null.
 */
package ca.fenvonia.qr

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.nio.ByteBuffer

const val SIDE = 200
/**
 * Each row takes 416 bytes: 400 for 200 pixels two bytes apart, plus 16 bytes of padding.
 */
const val ROW_STRIDE = 2 * SIDE + 16
const val PIXEL_STRIDE = 2

/** A camera's Y plane holding a QR of [text]: rows wider than the frame, every other byte a pixel, starting at position 7. */
fun qrPlane(text: String, inverted: Boolean = false): ByteBuffer {
  val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIDE, SIDE)
  // 7 + 416 * 199 + 199 * 2 + 1 = 83190 bytes, ending right after the last pixel, so cutting one
  // byte loses it.
  val plane = ByteBuffer.allocate(7 + ROW_STRIDE * (SIDE - 1) + (SIDE - 1) * PIXEL_STRIDE + 1)
  for (y in 0 until SIDE) for (x in 0 until SIDE) {
    // Dark modules become 0 and light ones -1, the byte 0xFF; inverted swaps the two.
    plane.put(7 + y * ROW_STRIDE + x * PIXEL_STRIDE, if (matrix[x, y] != inverted) 0 else -1)
  }
  return plane.position(7)
}

class QrDecoderTest {
  private val decoder = QrDecoder()

  @Test
  fun readsAStridedPlaneInEitherPolarity() {
    assertEquals("EurekaDraw-A1B2C3", decoder.decode(qrPlane("EurekaDraw-A1B2C3"), SIDE, SIDE, ROW_STRIDE, PIXEL_STRIDE))
    assertEquals("EurekaDraw-A1B2C3", decoder.decode(qrPlane("EurekaDraw-A1B2C3", inverted = true), SIDE, SIDE, ROW_STRIDE, PIXEL_STRIDE))
  }

  @Test
  fun refusesBadGeometryAndShortBuffers() {
    val plane = qrPlane("EurekaDraw-A1B2C3")
    assertNull(decoder.decode(plane, 0, SIDE, ROW_STRIDE, PIXEL_STRIDE))
    // A stride of 398 is below the 399 bytes that a 200-pixel row at pixel stride 2 spans.
    assertNull(decoder.decode(plane, SIDE, SIDE, 2 * SIDE - 2, PIXEL_STRIDE))
    assertNull(decoder.decode(plane.limit(plane.limit() - 1), SIDE, SIDE, ROW_STRIDE, PIXEL_STRIDE))
  }
}
