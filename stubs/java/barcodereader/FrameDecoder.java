/*
 * Stand-in for the decoder of the native barcode libraries (BARCODE_READER, BarcodeReaderWrapper):
 * stubs/native/BarcodeReaderWrapper.c hands each camera frame here and zxing reads it.
 */
package barcodereader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

public class FrameDecoder {

    private static final Map<DecodeHintType, Object> HINTS = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    static {
        HINTS.put(DecodeHintType.POSSIBLE_FORMATS,
                Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8));
    }

    /** The text as Shift_JIS bytes. */
    public final byte[] text;
    /** 0 for a JAN (EAN-13/EAN-8) code, 1 for a QR code. */
    public final int type;

    private FrameDecoder(byte[] text, int type) {
        this.text = text;
        this.type = type;
    }

    /**
     * Reads a code from the luminance (Y) plane of an NV21 frame, or returns null. Frames come in
     * the sensor's landscape orientation, where a code held upright before a portrait screen lies
     * on its side, so the frame is also read turned by 90 degrees.
     */
    public static FrameDecoder decode(byte[] frame, int width, int height) throws UnsupportedEncodingException {
        Result result = read(new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false));
        if (result == null) {
            byte[] turned = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    turned[x * height + height - 1 - y] = frame[y * width + x];
                }
            }
            result = read(new PlanarYUVLuminanceSource(turned, height, width, 0, 0, height, width, false));
        }
        if (result == null) {
            return null;
        }
        return new FrameDecoder(result.getText().getBytes("Shift_JIS"),
                result.getBarcodeFormat() == BarcodeFormat.QR_CODE ? 1 : 0);
    }

    private static Result read(LuminanceSource source) {
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), HINTS);
        } catch (ReaderException e) {
            return null;
        }
    }
}
