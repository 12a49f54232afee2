/*
 * Reuses three untyped public fields for several unrelated jobs, with the layout picked by the
 * constructor or filled in later. The jobs are a lookahead line reader, a caption splitter over a
 * format list, an extractor chooser, a cue and time table, a lock-guarded map, and an installation
 * identity of id, key hash and public key. Each method casts the fields to the types its own job
 * expects. Methods that don't match the current layout fail with a ClassCastException or a
 * NullPointerException.
 */
package tv.clear.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ProMediaSource implements a2.e_2
{
    public Object first;
    public Object second;
    public Object third;

    /**
     * Line-reader layout: lines queued in the deque are returned before anything is read from
     * reader.
     */
    public ProMediaSource(ArrayDeque lines, BufferedReader reader)
    {
        this.third = lines;
        this.second = reader;
    }
    public ProMediaSource()
    {
        this.first = new int[10];
        this.second = new int[10];
        this.third = new int[10];
    }
    public ProMediaSource(int ignored)
    {
    }
    /**
     * Caption layout: second gets one output slot per format, index-aligned with first. third
     * holds the f0.c_2 object that consumeMetadata feeds, created with a callback to this object.
     */
    public ProMediaSource(List formats)
    {
        this.first = formats;
        this.second = new d1.i0_2[formats.size()];
        this.third = new f0.c_2(new a2.h_2(15, this));
        (( f0.c_2) this.third).o(0x3);
    }

    @Override
    public int D()
    {
        return ((long[]) third).length;
    }

    public void consumeMetadata(long presentationTimeUs, f0.z_2 data)
    {
        // Payloads with fewer than 9 readable bytes are ignored before any header value is read.
        if (data.a() < 0x9)
            return;
        int size = data.m();
        int ieee = data.m();
        int userAtomType = data.A();
        // The three header values, read in order, must equal the constants here. Anything else is
        // dropped silently; matching data goes to third with its presentation time.
        if (size != 0x1b2 || ieee != 0x47413934 || userAtomType != 0x3)
            return;
        (( f0.c_2) third).a(presentationTimeUs, data);
    }

    public void setupClosedCaptions(d1.p_2 output, h.i_2 chunkTrackId)
    {
        d1.i0_2[] closedCaptionOutputs = (d1.i0_2[]) second;
        // Each output is stored at the same index as the format it copies, which keeps second
        // aligned with first.
        for ( int trackIndex = 0; trackIndex < closedCaptionOutputs.length; trackIndex++)
        {
            chunkTrackId.a();
            chunkTrackId.c();
            d1.i0_2 output2 = output.o(chunkTrackId.d, 0x3);
            c0.t_2 format = ((List< c0.t_2>) first).get(trackIndex);
            String mimeType = format.n;

            // The condition given to this check is that the MIME type is CEA-608 or CEA-708; the
            // message names the offending type.
            android.support.v4.media.session.b_2.l("application/cea-608".equals(mimeType) || "application/cea-708".equals(mimeType),
                    "Invalid closed caption MIME type provided: %s", mimeType);
            c0.s_2 formatBuilder = new c0.s_2();
            chunkTrackId.c();
            formatBuilder.a = (String) chunkTrackId.f;
            formatBuilder.l = c0.s0_2.p("video/mp2t");
            formatBuilder.m = c0.s0_2.p(mimeType);
            formatBuilder.e = format.e;
            formatBuilder.d = format.d;
            formatBuilder.J = format.K;
            formatBuilder.p = format.q;
            a8.b_2.p(formatBuilder, output2);
            closedCaptionOutputs[trackIndex] = output2;
        }
    }

    public boolean hasNext() throws IOException
    {
        ArrayDeque lines = ( ArrayDeque) third;
        // first is a one-line lookahead: while it holds a line, hasNext returns true without
        // reading, so repeated calls consume nothing.
        if (first == null)
        {
            // Queued lines are returned as stored, even when blank. Lines from reader are trimmed
            // and blank ones skipped, so "  abc", "", "def" give "abc" and then "def"; the end of
            // the reader returns false.
            if (!lines.isEmpty())
                first = (String) lines.poll();
            else
                do
                {
                    first = ((BufferedReader) second).readLine();
                    if (first == null)
                        return false;
                    first = ((String) first).trim();
                } while (((String) first).isEmpty());
        }
        return true;
    }

    public long getDuration()
    {
        d1.k_2 inputReader = ( d1.k_2) third;
        // Returns -1 until prepareExtractor has put a reader in third.
        return inputReader != null ? inputReader.O : -1;
    }

    @Override
    public int f(long timeUs)
    {
        long[] times = (long[]) third;
        // An index at or past the end of the array is reported as -1.
        int index = f0.p0_2.b(times, timeUs, false);
        return index < times.length ? index : -1;
    }

    public c5.h_2 getEntry(Long timestamp)
    {
        ReentrantReadWriteLock.ReadLock readLock = ( ReentrantReadWriteLock.ReadLock)
                ((ReentrantReadWriteLock) first).readLock();
        readLock.lock();
        try
        {
            return ((HashMap< Long, c5.h_2>) second).get((Long) timestamp);
        }
        finally
        {
            readLock.unlock();
        }
    }

    public void prepareExtractor(h0.i_2 dataReader, Uri uri, Map responseHeaders,
           long position, long length, v0.u0_2 output) throws v0.p1_2
    {
        d1.k_2 inputReader = new d1.k_2(dataReader, position, length);
        // A fresh reader for position and length is stored on every call, even when an extractor
        // was already chosen.
        third = (inputReader);

        // Once second holds an extractor, later calls reuse it and skip the testing.
        if ((d1.n_2) second != null)
            return;

        d1.n_2[] currentExtractors = ((d1.q_2) first).f(uri, responseHeaders);
        y2.s_2.e("expectedSize", currentExtractors.length);
        y2.j0_2 factories = new y2.j0_2(currentExtractors.length);
        // A single candidate is taken without testing it against the stream. With several, the
        // first whose f call returns true on the reader wins.
        if (currentExtractors.length != 1)
        {
            for ( d1.n_2 extractor : currentExtractors)
            {
                try
                {
                    if (extractor.f(inputReader))
                    {

                        second = (extractor);
                        break;
                    }
                    // A rejected candidate adds its e() result to the list carried by the failure
                    // exception; a chosen one breaks out of the loop before this line.
                    factories.d(extractor.e());
                }
                catch (EOFException e)
                {
                    // Input ran out while sniffing; try the next extractor.
                }
                finally
                {
                    // After every attempt, whether chosen, rejected or cut short by EOF, the check
                    // is given that the reader is still at position unless an extractor was
                    // chosen, and Q is reset to 0. Other IOExceptions leave the method.
                    android.support.v4.media.session.b_2.w((d1.n_2) second != null || inputReader.O == position);
                    inputReader.Q = 0;
                }
            }

            // When no candidate is chosen, the exception message lists all the candidates joined
            // by ", ".
            if ((d1.n_2) second == null)
            {

                String str2 = "None of the available extractors (";

                throw new v0.p1_2(str2 + new g0.a_2(", ").b(y2.s_2.w(y2.m0_2.k(currentExtractors), new n2.f1_2(23)))
                        + ") could read the stream.", factories.f());
            }
        }
        else
            second = currentExtractors[0];

        (( d1.n_2) second).d(output);

    }

    @Override
    public long m(int rendererIndex)
    {
        long[] times = (long[]) third;
        // Both bounds, 0 <= rendererIndex < length, are checked before the array is read.
        android.support.v4.media.session.b_2.g(rendererIndex >= 0);
        android.support.v4.media.session.b_2.g(rendererIndex < times.length);
        return times[rendererIndex];
    }

    @Override
    public List v(long timeUs)
    {
        // second holds a start and an end per cue, and cue i is active on [second[2i],
        // second[2i+1]). With {0, 1000, 500, 2000}, time 700 selects both cues and time 1000 only
        // the second.
        List cues = (List) first;
        List textCues = new ArrayList();
        List bottomPositionedCues = new ArrayList();
        for (int i = 0; i < cues.size(); i++)
            if (((long[]) second)[2 * i] <= timeUs && timeUs < ((long[]) second)[2 * i + 1])
            {
                j2.d_2 webvttCue = (j2.d_2) cues.get(i);
                e0.b_2 cue = webvttCue.a;
                // Cues whose e equals -Float.MAX_VALUE are set aside; all other cues go into the
                // result unchanged.
                if (cue.e == -3.4028235E38f)
                    bottomPositionedCues.add(webvttCue);
                else
                    textCues.add(cue);
            }
        // The set-aside cues are sorted with b2.d_2(2), rebuilt with e set to -1, -2, -3 in that
        // order and f set to 1, and appended after the unchanged cues.
        Collections.sort(bottomPositionedCues, new b2.d_2(2));
        for (int i = 0; i < bottomPositionedCues.size(); i++)
        {
            e0.a_2 builder = ((j2.d_2) bottomPositionedCues.get(i)).a.a();
            builder.e = -1 - i;
            builder.f = 1;
            textCues.add(builder.a());
        }
        return textCues;
    }

    public String next() throws IOException
    {
        // Throws NoSuchElementException at the end of input; clearing first makes the next hasNext
        // fetch a new line.
        if (!hasNext())
            throw new NoSuchElementException();
        String result = (String) first;
        first = null;
        return result;
    }

    // Installation identity: a random id kept in preferences and an EC key in the Android key store.
    private static final String PRO_PREF_FILE = "pro_identity";
    private static final String PRO_PREF_STATE = "installation";
    private static final String PRO_KEY_ALIAS = "viewgo.pro.installation.p256.v1";

    public ProMediaSource(String fingerprint, java.security.PublicKey publicKey)
            throws java.security.NoSuchAlgorithmException
    {
        this.first = fingerprint;
        this.third = publicKey;
        // second becomes the SHA-256 of the encoded public key as 64 lowercase hex digits. Masking
        // with 0xff passes each byte as 0 to 255, so -1 prints as "ff", and Locale.ROOT keeps the
        // digits ASCII.
        byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(
                publicKey.getEncoded());
        String value = "";
        for (byte b : hash)
            value += String.format(java.util.Locale.ROOT, "%02x", b & 0xff);
        this.second = value;
    }

    /**
     * Synchronized so that two callers in one process cannot both create the key or the id.
     */
    public static synchronized ProMediaSource loadInstallationIdentity(Context context)
            throws IOException, java.security.GeneralSecurityException
    {
        SharedPreferences preferences = context.getSharedPreferences(PRO_PREF_FILE, Context.MODE_PRIVATE);
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        String state = preferences.getString(PRO_PREF_STATE, "");
        // A saved id whose key has gone is an error, not a reason to make a new key, so an
        // existing id is never paired with a different key. A key that has no id gets a new id.
        if (!state.isEmpty() && !keyStore.containsAlias(PRO_KEY_ALIAS))
            throw new java.security.GeneralSecurityException("Installation key unavailable; re-enrolment required");
        if (!keyStore.containsAlias(PRO_KEY_ALIAS))
        {
            java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance(
                    "EC", "AndroidKeyStore");
            // The key is a P-256 signing key using SHA-256 and needs no user authentication.
            generator.initialize(new android.security.keystore.KeyGenParameterSpec.Builder(
                    PRO_KEY_ALIAS, android.security.keystore.KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new java.security.spec.ECGenParameterSpec("secp256r1"))
                    .setDigests(android.security.keystore.KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(false).build());
            generator.generateKeyPair();
        }
        if (state.isEmpty())
        {
            state = java.util.UUID.randomUUID().toString();
            // commit writes synchronously and reports failure; a failure becomes an exception
            // rather than returning an id that was never stored.
            if (!preferences.edit().putString(PRO_PREF_STATE, state).commit())
                throw new java.security.GeneralSecurityException("Could not save installation identity");
        }
        // The public key is read back from the certificate for the alias, whether the key was just
        // made or already existed.
        java.security.PublicKey publicKey = keyStore.getCertificate(PRO_KEY_ALIAS).getPublicKey();
        return new ProMediaSource(state, publicKey);
    }

}
