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

import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.container.ReorderingBufferQueue;
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException;
import androidx.media3.extractor.CeaUtil;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.SniffFailure;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.text.Subtitle;
import androidx.media3.extractor.text.webvtt.WebvttCueInfo;
import androidx.media3.extractor.ts.TsPayloadReader;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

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

import com.hierynomus.smbj.connection.Request;

public final class ProMediaSource implements Subtitle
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
     * holds the reordering queue that consumeMetadata feeds, created with a callback that hands
     * each payload to the outputs in second.
     */
    public ProMediaSource(List formats)
    {
        this.first = formats;
        this.second = new TrackOutput[formats.size()];
        this.third = new ReorderingBufferQueue((presentationTimeUs, buffer) -> CeaUtil.consume(presentationTimeUs, buffer, (TrackOutput[]) this.second));
        (( ReorderingBufferQueue) this.third).setMaxSize(0x3);
    }

    @Override
    public int getEventTimeCount()
    {
        return ((long[]) third).length;
    }

    public void consumeMetadata(long presentationTimeUs, ParsableByteArray data)
    {
        // Payloads with fewer than 9 readable bytes are ignored before any header value is read.
        if (data.bytesLeft() < 0x9)
            return;
        int size = data.readInt();
        int ieee = data.readInt();
        int userAtomType = data.readUnsignedByte();
        // The three header values, read in order, must equal the constants here. Anything else is
        // dropped silently; matching data goes to third with its presentation time.
        if (size != 0x1b2 || ieee != 0x47413934 || userAtomType != 0x3)
            return;
        (( ReorderingBufferQueue) third).add(presentationTimeUs, data);
    }

    public void setupClosedCaptions(ExtractorOutput output, TsPayloadReader.TrackIdGenerator chunkTrackId)
    {
        TrackOutput[] closedCaptionOutputs = (TrackOutput[]) second;
        // Each output is stored at the same index as the format it copies, which keeps second
        // aligned with first.
        for ( int trackIndex = 0; trackIndex < closedCaptionOutputs.length; trackIndex++)
        {
            chunkTrackId.generateNewId();
            TrackOutput output2 = output.track(chunkTrackId.getTrackId(), 0x3);
            Format format = ((List< Format>) first).get(trackIndex);
            String mimeType = format.sampleMimeType;

            // The condition given to this check is that the MIME type is CEA-608 or CEA-708; the
            // message names the offending type.
            Preconditions.checkArgument("application/cea-608".equals(mimeType) || "application/cea-708".equals(mimeType),
                    "Invalid closed caption MIME type provided: %s", mimeType);
            Format.Builder formatBuilder = new Format.Builder().setId(chunkTrackId.getFormatId())
                    .setContainerMimeType("video/mp2t").setSampleMimeType(mimeType)
                    .setSelectionFlags(format.selectionFlags).setLanguage(format.language)
                    .setAccessibilityChannel(format.accessibilityChannel).setInitializationData(format.initializationData);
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
        DefaultExtractorInput inputReader = ( DefaultExtractorInput) third;
        // Returns -1 until prepareExtractor has put a reader in third.
        return inputReader != null ? inputReader.getPosition() : -1;
    }

    @Override
    public int getNextEventTimeIndex(long timeUs)
    {
        long[] times = (long[]) third;
        // An index at or past the end of the array is reported as -1.
        int index = Util.binarySearchCeil(times, timeUs, false, false);
        return index < times.length ? index : -1;
    }

    public Request getEntry(Long timestamp)
    {
        ReentrantReadWriteLock.ReadLock readLock = ( ReentrantReadWriteLock.ReadLock)
                ((ReentrantReadWriteLock) first).readLock();
        readLock.lock();
        try
        {
            return ((HashMap< Long, Request>) second).get((Long) timestamp);
        }
        finally
        {
            readLock.unlock();
        }
    }

    public void prepareExtractor(DataReader dataReader, Uri uri, Map responseHeaders,
           long position, long length, ExtractorOutput output) throws IOException
    {
        DefaultExtractorInput inputReader = new DefaultExtractorInput(dataReader, position, length);
        // A fresh reader for position and length is stored on every call, even when an extractor
        // was already chosen.
        third = (inputReader);

        // Once second holds an extractor, later calls reuse it and skip the testing.
        if ((Extractor) second != null)
            return;

        Extractor[] currentExtractors = ((ExtractorsFactory) first).createExtractors(uri, responseHeaders);
        ImmutableList.Builder<SniffFailure> factories = ImmutableList.builderWithExpectedSize(currentExtractors.length);
        // A single candidate is taken without testing it against the stream. With several, the
        // first whose sniff call returns true on the reader wins.
        if (currentExtractors.length != 1)
        {
            for ( Extractor extractor : currentExtractors)
            {
                try
                {
                    if (extractor.sniff(inputReader))
                    {

                        second = (extractor);
                        break;
                    }
                    // A rejected candidate adds its sniff failure details to the list carried by
                    // the failure exception; a chosen one breaks out of the loop before this line.
                    factories.addAll(extractor.getSniffFailureDetails());
                }
                catch (EOFException e)
                {
                    // Input ran out while sniffing; try the next extractor.
                }
                finally
                {
                    // After every attempt, whether chosen, rejected or cut short by EOF, the check
                    // is given that the reader is still at position unless an extractor was
                    // chosen, and the peek position is reset. Other IOExceptions leave the method.
                    Assertions.checkState((Extractor) second != null || inputReader.getPosition() == position);
                    inputReader.resetPeekPosition();
                }
            }

            // When no candidate is chosen, the exception message lists all the candidates joined
            // by ", ".
            if ((Extractor) second == null)
            {

                String str2 = "None of the available extractors (";

                throw new UnrecognizedInputFormatException(str2 + Joiner.on(", ").join(Lists.transform(ImmutableList.copyOf(currentExtractors),
                        extractor -> extractor.getUnderlyingImplementation().getClass().getSimpleName()))
                        + ") could read the stream.", uri, factories.build());
            }
        }
        else
            second = currentExtractors[0];

        (( Extractor) second).init(output);

    }

    @Override
    public long getEventTime(int rendererIndex)
    {
        long[] times = (long[]) third;
        // Both bounds, 0 <= rendererIndex < length, are checked before the array is read.
        Assertions.checkArgument(rendererIndex >= 0);
        Assertions.checkArgument(rendererIndex < times.length);
        return times[rendererIndex];
    }

    @Override
    public List getCues(long timeUs)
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
                WebvttCueInfo webvttCue = (WebvttCueInfo) cues.get(i);
                Cue cue = webvttCue.cue;
                // Cues whose line equals -Float.MAX_VALUE are set aside; all other cues go into the
                // result unchanged.
                if (cue.line == -3.4028235E38f)
                    bottomPositionedCues.add(webvttCue);
                else
                    textCues.add(cue);
            }
        // The set-aside cues are sorted by start time, rebuilt with line -1, -2, -3 in that order
        // and line type 1, and appended after the unchanged cues.
        Collections.sort(bottomPositionedCues, (a, b) -> Long.compare(((WebvttCueInfo) a).startTimeUs, ((WebvttCueInfo) b).startTimeUs));
        for (int i = 0; i < bottomPositionedCues.size(); i++)
        {
            Cue.Builder builder = ((WebvttCueInfo) bottomPositionedCues.get(i)).cue.buildUpon();
            builder.setLine(-1 - i, 1);
            textCues.add(builder.build());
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
