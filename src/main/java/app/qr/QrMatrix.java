/*
 * A QR code of a setup link, drawn by its callers one pixel at a time on a 320 by 320 bitmap. The
 * encoding is ZXing's: QRCodeWriter builds the BitMatrix at that size, quiet zone included.
 */
package app.qr;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public final class QrMatrix {
    public final BitMatrix bits;

    public QrMatrix(BitMatrix bits) {
        this.bits = bits;
    }

    public static QrMatrix encode(String text) throws WriterException {
        return new QrMatrix(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 320, 320));
    }

    // True for a dark module at pixel (x, y).
    public boolean get(int x, int y) {
        return bits.get(x, y);
    }
}
