/*
 * Reads an EBML variable-length integer: the position of the first set bit of the first byte gives
 * the length in bytes, 1 to 8. lastLength holds the length of the last varint read.
 */
package mkv;

import androidx.media3.common.C;
import androidx.media3.extractor.ExtractorInput;

import java.io.IOException;

public final class VarintReader {
    public int lastLength;
    private final byte[] bytes = new byte[8];

    /**
     * Returns the value, C.RESULT_END_OF_INPUT at the end of input when that is allowed, or
     * C.RESULT_MAX_LENGTH_EXCEEDED when the length is not in 1 to maximumAllowedLength.
     */
    public long readUnsignedVarint(ExtractorInput input, boolean allowEndOfInput, boolean removeLengthMask, int maximumAllowedLength) throws IOException {
        if (!input.readFully(bytes, 0, 1, allowEndOfInput)) return C.RESULT_END_OF_INPUT;
        int first = bytes[0] & 0xFF;
        int length = 0;
        for (int i = 0; i < 8; i++) {
            if ((first & (0x80 >> i)) != 0) { length = i + 1; break; }
        }
        if (length == 0 || length > maximumAllowedLength) return C.RESULT_MAX_LENGTH_EXCEEDED;
        input.readFully(bytes, 1, length - 1);
        long value = removeLengthMask ? first & ~(0x80 >> (length - 1)) : first;
        for (int i = 1; i < length; i++) value = value << 8 | bytes[i] & 0xFF;
        lastLength = length;
        return value;
    }
}
