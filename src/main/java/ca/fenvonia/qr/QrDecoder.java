package ca.fenvonia.qr;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;

/**
 * ZXing QR decoder for strided luminance planes.
 *
 * The QRCodeReader and hint map are reused across frames.
 */
public final class QrDecoder {

  private final QRCodeReader reader = new QRCodeReader();
  private final Map<DecodeHintType, Object> hints;

  public QrDecoder() {
    hints = new EnumMap<>(DecodeHintType.class);
    // TRY_HARDER trades some CPU for accuracy.
    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
  }

  /**
   * @param buffer  luminance (Y) plane of the frame
   * @param width   frame width in px
   * @param height  frame height in px
   * @param rowStride     bytes between consecutive rows of the plane
   * @param pixelStride   bytes between consecutive pixels within a row
   * @return the QR text, or null if no QR was found in this frame.
   */
  public String decode(ByteBuffer buffer, int width, int height,
                       int rowStride, int pixelStride) {
    // Reject obviously bogus frame dimensions before allocating.
    if (width <= 0 || height <= 0 || width > 4096 || height > 4096) {
      return null;
    }
    if (rowStride <= 0 || pixelStride <= 0) {
      return null;
    }
    // A row must fit within one row stride.
    if (rowStride < 1L + (long) (width - 1) * pixelStride) {
      return null;
    }
    // The minimum buffer size for a valid view is
    //   rowStride * (height - 1) + (width - 1) * pixelStride + 1
    // computed in `long` so large strides cannot overflow int arithmetic.
    long requiredLen = (long) rowStride * (height - 1) + (long) (width - 1) * pixelStride + 1L;
    // Duplicate the buffer so the caller's position and limit stay
    // untouched. Reads are relative to the current position.
    final ByteBuffer src = buffer.duplicate();
    final int basePos = src.position();
    // For 640x480 with rowStride 704 and pixelStride 1 this needs 704*479 + 639 + 1 = 337856 bytes
    // past the position; padding after the last row is not required.
    if (basePos + requiredLen > src.limit()) {
      return null;
    }

    // Repack the strided Y plane into a tightly-packed byte[] of size
    // width*height. ZXing's PlanarYUVLuminanceSource assumes a packed
    // layout with no stride, so we cannot pass the buffer through directly
    // when rowStride != width or pixelStride != 1.
    final byte[] y = new byte[width * height];
    for (int row = 0; row < height; row++) {
      // This int arithmetic cannot overflow: row * rowStride never exceeds rowStride * (height -
      // 1), which the limit check already bounded by an int limit.
      int srcRow = basePos + row * rowStride;
      int dstRow = row * width;
      for (int col = 0; col < width; col++) {
        y[dstRow + col] = src.get(srcRow + col * pixelStride);
      }
    }

    // The crop is the whole packed frame; false means no horizontal mirroring.
    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
        y, width, height, 0, 0, width, height, false);

    // Normal polarity is tried first, so the inverted pass costs CPU only on frames that fail.
    String result = read(source);
    if (result != null) return result;
    // Some QRs print with reversed polarity (white modules on black).
    // Invert and try once; if that fails too, give up.
    return read(source.invert());
  }

  private String read(LuminanceSource source) {
    try {
      BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
      String text = reader.decode(bitmap, hints).getText();
      // An empty payload counts as no code found.
      if (text.isEmpty()) return null;
      // Cap output length defensively; noisy frames can decode to large
      // payloads that are not legitimate codes.
      if (text.length() > 4096) return null;
      return text;
    } catch (ReaderException ignored) {
      // No QR, or a partial / corrupt QR, in this frame. Wait for the next one.
      return null;
    } finally {
      // Runs after success and failure alike, so this attempt's state is cleared before the shared
      // reader handles the inverted retry or the next frame.
      reader.reset();
    }
  }
}
