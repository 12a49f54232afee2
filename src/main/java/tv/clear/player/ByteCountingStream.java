/*
 * Wraps an output stream in one of two modes, fixed by the constructor used. Mode 0 writes to a
 * file and adds every written byte count to the owning RecordingSession's b; mode 1
 * passes bytes straight to an in-memory buffer. writeEntry casts owner to ASN1Encoder, so it works only
 * on a mode 1 instance; it writes a tag byte, then a length, then the body, all through this
 * stream.
 */
package tv.clear.player;

import com.hierynomus.asn1.ASN1OutputStream;
import com.hierynomus.asn1.ASN1Serializer;
import com.hierynomus.asn1.encodingrules.ASN1Encoder;
import com.hierynomus.asn1.types.ASN1Object;
import com.hierynomus.asn1.types.ASN1Tag;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

public final class ByteCountingStream extends FilterOutputStream
{
    public final Object owner;
    public final int mode;

    public ByteCountingStream(RecordingSession owner, FileOutputStream out)
    {
        super(out);
        mode = 0;
        this.owner = owner;
    }

    public ByteCountingStream(ASN1Encoder owner, ByteArrayOutputStream out)
    {
        super(out);
        mode = 1;
        this.owner = owner;
    }

    @Override
    public void write(int b) throws IOException
    {
        switch (mode)
        {
            case 0:
                out.write(b);
                ((RecordingSession) owner).b += 1;
                break;

            default:
                super.write(b);
        }
    }

    @Override
    public void write(byte[] b, int offset, int length) throws IOException
    {
        switch (mode)
        {
            case 0:
                out.write(b, offset, length);
                ((RecordingSession) owner).b += length;
                break;

            default:
                // Writing the whole slice at once skips FilterOutputStream's default array write,
                // which loops over single bytes.
                out.write(b, offset, length);
        }
    }

    public void writeEntry(ASN1Object entry) throws IOException
    {
        ASN1Tag format = entry.getTag();
        write((byte) ((format.getAsn1TagClass().getValue() | format.getAsn1Encoding().getValue()) | format.getTag()));
        ASN1Serializer handler = entry.getTag().newSerializer( (ASN1Encoder) owner);
        int size = handler.serializedLength(entry);
        if (size < 127)
        {
            write(size);
        }
        else
        {
            // Lengths of 127 and up are written as a byte count with its high bit set, followed by
            // the length big-endian. For 300, bytes becomes 2, so 0x82, 0x01 and 0x2C are written.
            int bytes = 1;
            for (int remaining = size; remaining > 0xff; remaining >>= 8)
                bytes++;
            write(bytes | 0x80);
            while (bytes > 0)
            {
                write(size >> ((bytes - 1) * 8));
                bytes--;
            }
        }
        handler.serialize(entry, new ASN1OutputStream((ASN1Encoder) owner, this));
    }
}
