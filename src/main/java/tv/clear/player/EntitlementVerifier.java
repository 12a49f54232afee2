/*
 * Verifies Ed25519-signed compact JWS entitlement and revocation tokens, and also forwards
 * audio-sink, Guava map-helper and Matroska element callbacks to one shared delegate object. The
 * delegate's type depends on the constructor used: the byte-array constructor stores a parsed
 * Ed25519 public key, and the others store whatever object they are given. Each method group casts
 * the delegate to the type it needs, so an instance only serves the group that matches its
 * delegate. Tokens flow from verify or verifyRevocation into verifyToken, which splits the token
 * and calls decodeSegment and checkClaim; loadEmbeddedKey builds a key-backed instance for these
 * calls. The demuxer callbacks read and write state held on the demuxer rather than here, so the
 * order of element callbacks carries state from one call to the next.
 */
package tv.clear.player;

import android.media.AudioDeviceInfo;
import android.util.SparseArray;


import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.AuxEffectInfo;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.audio.AudioOffloadSupport;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.crypto.util.PublicKeyFactory;

/**
 * Implements AudioSink, Guava's Function and Maps.EntryTransformer purely by casting the delegate;
 * calling a method whose cast does not match the delegate's runtime type throws
 * ClassCastException.
 */
public final class EntitlementVerifier implements AudioSink,
        Function, Maps.EntryTransformer
{
    /**
     * Set once by a constructor and never reassigned; the Ed25519 key, DefaultAudioSink, Joiner,
     * Function, EntryTransformer and demuxer views all read this same field.
     */
    public final Object delegate;

    /**
     * Stores the object as given, with no type check; the first cast in a later call reveals a
     * mismatch.
     */
    public EntitlementVerifier(Object delegate) { this.delegate = delegate; }

    /**
     * The cast to Ed25519PublicKeyParameters throws ClassCastException when the DER describes a
     * key of another algorithm that the factory can still convert.
     */
    public EntitlementVerifier(byte[] publicKey) throws IOException
    {
        // Parses the SubjectPublicKeyInfo DER: null or empty data throws IllegalArgumentException,
        // and an algorithm without a key converter throws IOException.
        this.delegate = (Ed25519PublicKeyParameters) PublicKeyFactory.createKey(publicKey);
    }

    public EntitlementVerifier()
    {
        this.delegate = new support.Marker(3);
    }

    /**
     * Returns the parsed payload only after the header is pinned and the signature over the
     * received header and payload text checks out. The header is decoded and parsed before any
     * signature work, so a malformed or unexpected header fails early with IOException. A null
     * token throws NullPointerException at the length check.
     */
    public com.google.gson.JsonObject verifyToken(String token, String expectedType) throws IOException
    {
        // Reject tokens over 16 KiB before splitting them.
        if (token.length() > 16384) {
            throw new IOException("Entitlement exceeds size limit");
        }
        // The -1 limit keeps trailing empty segments, so "h.p." yields three parts and its empty
        // signature is rejected by decodeSegment. A token with four segments fails the count
        // check.
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) {
            throw new IOException("Invalid compact JWS");
        }
        com.google.gson.JsonObject header = AppUtils.parseLicenseObject(decodeSegment(parts[0]));
        checkClaim(header, "alg", "EdDSA");
        checkClaim(header, "typ", expectedType);
        // The key id must equal one fixed value, so tokens naming any other key are rejected
        // before verification.
        checkClaim(header, "kid", "vg-ed25519-2026-01");
        // The three claims checked above must all be present, so a size of exactly 3 leaves no
        // room for any further header member.
        if (header.size() != 3) {
            throw new IOException("Unsupported entitlement header");
        }

        // The signature is decoded with the same strict rules as the other segments before it is
        // handed to the verifier.
        byte[] signature = decodeSegment(parts[2]);
        // The signed input is the first two segments exactly as received, joined by a dot, and is
        // not rebuilt from the parsed JSON.
        byte[] signedBytes = (parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII);
        Ed25519Signer verifier = new Ed25519Signer();
        // Passing false sets the signer up for verification with the stored public key; a delegate
        // that is not such a key throws ClassCastException here.
        verifier.init(false, (Ed25519PublicKeyParameters) delegate);
        verifier.update(signedBytes, 0, signedBytes.length);
        // A signature that is not 64 bytes long never verifies.
        if (verifier.verifySignature(signature)) {
            // The payload is decoded and parsed only after the signature passes, so no claims from
            // an unverified token reach the caller.
            byte[] payload = decodeSegment(parts[1]);
            return AppUtils.parseLicenseObject(payload);
        }
        throw new IOException("Invalid entitlement signature");
    }

    /**
     * Accepts an entitlement token of type JWT and version 3 that is bound to this device,
     * installation and device key. It returns its issue time, refresh deadline, offline deadline
     * and jti. The deadlines are checked only against one another and not against the current
     * clock; comparing them with the time is left to whoever uses the result.
     */
    public ScheduleKey3 verify(
        String token,
        String deviceId,
        String installationUuid,
        String deviceKeyHash) throws IOException, NoSuchAlgorithmException
    {
        com.google.gson.JsonObject claims = verifyToken(token, "JWT");
        if (AppUtils.readLicenseLong(claims, "ver") != 3L) {
            throw new IOException("Unsupported entitlement version");
        }
        checkClaim(claims, "iss", "exampleapp-licensing");
        checkClaim(claims, "aud", "exampleapp-google-tv");
        checkClaim(claims, "env", "production");
        checkClaim(claims, "public_device_id", deviceId);
        // The installation UUID is hashed here as lowercase hex SHA-256 of its UTF-8 bytes,
        // whereas deviceKeyHash is compared exactly as passed, so callers must already supply it
        // in the token's hex form.
        checkClaim(claims, "installation_uuid_sha256", sha256Hex(installationUuid.getBytes(StandardCharsets.UTF_8)));
        checkClaim(claims, "device_key_sha256", deviceKeyHash);
        checkClaim(claims, "product", "exampleapp_pro_lifetime");
        checkClaim(claims, "tier", "pro");
        long issuedAt = AppUtils.readLicenseLong(claims, "iat");
        long notBefore = AppUtils.readLicenseLong(claims, "nbf");
        long expiry = AppUtils.readLicenseLong(claims, "exp");
        long refreshAfter = AppUtils.readLicenseLong(claims, "refresh_after");
        long offlineUntil = AppUtils.readLicenseLong(claims, "offline_until");
        // The deadlines must be ordered nbf ≤ iat < refresh_after < offline_until ≤ exp, with the
        // refresh at most one day and the expiry at most seven days after iat. Example: iat 1000,
        // refresh_after 44200, offline_until 500000 and exp 605800 pass; exp 605801 fails because
        // 605801 − 1000 = 604801 > 604800. A zero iat, or one above the fixed cap, is rejected
        // outright.
        if (issuedAt == 0 || issuedAt > 9223372036249975L || notBefore > issuedAt ||
            refreshAfter <= issuedAt || refreshAfter - issuedAt > 86400L ||
            offlineUntil <= refreshAfter || offlineUntil > expiry ||
            expiry - issuedAt > 604800L) {
            throw new IOException("Invalid entitlement deadlines");
        }
        // The jti is read with the same 128 argument used for every string claim in this class.
        return new ScheduleKey3(
            issuedAt,
            refreshAfter,
            offlineUntil,
            AppUtils.readLicenseString(128, claims, "jti"));
    }

    /**
     * Checks a short-lived revocation token of the revocation type and version 1 that names this
     * device, installation, device key and challenge nonce. It returns normally on success and
     * throws IOException on any mismatch. The nonce is hashed the same way as the installation
     * UUID, which ties each token to the challenge the caller issued.
     */
    public void verifyRevocation(
        String token,
        String deviceId,
        String installationUuid,
        String deviceKeyHash,
        String challengeNonce,
        long nowEpochSeconds) throws IOException, NoSuchAlgorithmException
    {
        com.google.gson.JsonObject claims = verifyToken(token, "exampleapp-revocation+jwt");
        if (AppUtils.readLicenseLong(claims, "ver") != 1L) {
            throw new IOException("Unsupported revocation version");
        }
        checkClaim(claims, "iss", "exampleapp-licensing");
        checkClaim(claims, "aud", "exampleapp-google-tv");
        checkClaim(claims, "env", "production");
        checkClaim(claims, "purpose", "device_revocation");
        // Both sub and public_device_id must read as the same device id, so a token addressed to
        // another device fails even if its other claims match.
        if (!deviceId.equals(AppUtils.readDeviceUuid(claims, "sub")) ||
            !deviceId.equals(AppUtils.readDeviceUuid(claims, "public_device_id"))) {
            throw new IOException("Unexpected revocation device");
        }
        checkClaim(claims, "installation_uuid_sha256", sha256Hex(installationUuid.getBytes(StandardCharsets.UTF_8)));
        checkClaim(claims, "device_key_sha256", deviceKeyHash);
        checkClaim(claims, "challenge_sha256", sha256Hex(challengeNonce.getBytes(StandardCharsets.UTF_8)));
        // The return value is discarded; the call is kept for whatever checks readDeviceUuid
        // applies to the jti.
        AppUtils.readDeviceUuid(claims, "jti");
        long issuedAt = AppUtils.readLicenseLong(claims, "iat");
        long revokedAt = AppUtils.readLicenseLong(claims, "revoked_at");
        long expiry = AppUtils.readLicenseLong(claims, "exp");
        // The token must live exactly 60 seconds, with nbf equal to iat and a non-zero revoked_at
        // no later than iat. The clock may lag the issuer by at most 5 seconds. Example: with now
        // 1000, iat 1004 and exp 1064 pass; iat 1006 fails the 5-second rule; iat 900 and exp 960
        // fail because now ≥ exp.
        if (revokedAt == 0 || revokedAt > issuedAt ||
            AppUtils.readLicenseLong(claims, "nbf") != issuedAt ||
            expiry - issuedAt != 60L || issuedAt - nowEpochSeconds > 5L ||
            nowEpochSeconds >= expiry) {
            throw new IOException("Invalid revocation timestamps");
        }
    }

    /**
     * Decodes one base64url segment without padding and accepts only the exact text the encoder
     * itself would produce. The regex rejects empty input, '=' padding and characters from the
     * standard alphabet. The round-trip comparison rejects alternative spellings of the same
     * bytes, such as a final character whose unused low bits are non-zero.
     */
    public static byte[] decodeSegment(String segment) throws IOException
    {
        if (!segment.matches("[A-Za-z0-9_-]+")) {
            throw new IOException("Invalid compact JWS");
        }
        byte[] bytes = Base64.getUrlDecoder().decode(segment);
        if (!Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).equals(segment)) {
            throw new IOException("Invalid JWS encoding");
        }
        return bytes;
    }

    /**
     * Comparing from the expected side means a null result from the read counts as a mismatch
     * instead of raising NullPointerException. The error message names the claim but not the
     * values involved.
     */
    public static void checkClaim(com.google.gson.JsonObject claims, String name, String expected) throws IOException
    {
        if (!expected.equals(AppUtils.readLicenseString(128, claims, name))) {
            throw new IOException("Unexpected entitlement field: " + name);
        }
    }

    /**
     * Produces 64 lowercase hex characters for the 32-byte digest. Masking with 0xff turns a
     * signed byte such as -1 into 255, so it prints as "ff" and is not sign-extended, and
     * Locale.ROOT keeps the output independent of the device locale.
     */
    public static String sha256Hex(byte[] value) throws NoSuchAlgorithmException
    {
        StringBuilder stringBuilder = new StringBuilder(64);
        for (byte currentByte : MessageDigest.getInstance("SHA-256").digest(value)) {
            stringBuilder.append(String.format(Locale.ROOT, "%02x", currentByte & 0xff));
        }
        return stringBuilder.toString();
    }

    /**
     * Builds the verifying instance from a key literal compiled into the class. The decoded bytes
     * must hash to the stored SHA-256 hex value before they are parsed as a public key, so a
     * change to either literal alone makes this throw IOException.
     */
    public static EntitlementVerifier loadEmbeddedKey() throws IOException, NoSuchAlgorithmException
    {
        final String embeddedKeyBase64 = "MCowBQYDK2VwAyEAHuk45sNbAs7ZNMlzR+BX7rGhE2Hc9DYfQ8tnGbKbFVU=";
        final String embeddedKeySha256 = "4d73d0236b3805e42822f885b53ab61095c64c8157efa2e48f18ac034497e45c";

        // The standard decoder is used here rather than the URL decoder used for token segments.
        byte[] keyBytes = Base64.getDecoder().decode(embeddedKeyBase64);
        if (!embeddedKeySha256.equals(sha256Hex(keyBytes))) {
            throw new IOException("Invalid embedded key");
        }
        return new EntitlementVerifier(keyBytes);
    }

    /**
     * Appends each Map.Entry from the iterator as key=value, with entries separated by the
     * delegate Joiner's own separator. For example, a Joiner on "&" with entries a→1 and b→2
     * appends "a=1&b=2".
     */
    public void appendEntries(StringBuilder builder, Iterator iterator) throws IOException
    {
        ((Joiner) delegate).withKeyValueSeparator("=").appendTo(builder, iterator);
    }

    /**
     * The AudioSink methods from here on pass their arguments unchanged to a DefaultAudioSink
     * delegate. The exceptions are supportsFormat and getFormatSupport, which filter by MIME type,
     * and setOutputStreamOffsetUs, which does nothing.
     */
    @Override
    public void configure(Format p0, int p1, int[] p2) throws AudioSink.ConfigurationException { ((DefaultAudioSink) delegate).configure(p0, p1, p2); }
    @Override
    public void setSkipSilenceEnabled(boolean p0) { ((DefaultAudioSink) delegate).setSkipSilenceEnabled(p0); }
    @Override
    public boolean getSkipSilenceEnabled() { return ((DefaultAudioSink) delegate).getSkipSilenceEnabled(); }
    @Override
    public void setAuxEffectInfo(AuxEffectInfo p0) { ((DefaultAudioSink) delegate).setAuxEffectInfo(p0); }
    @Override
    public void setListener(AudioSink.Listener p0) { ((DefaultAudioSink) delegate).setListener(p0); }
    @Override
    public AudioOffloadSupport getFormatOffloadSupport(Format p0) { return ((DefaultAudioSink) delegate).getFormatOffloadSupport(p0); }
    @Override
    public void play() { ((DefaultAudioSink) delegate).play(); }
    @Override
    public void setPlaybackParameters(PlaybackParameters p0) { ((DefaultAudioSink) delegate).setPlaybackParameters(p0); }
    @Override
    public boolean isEnded() { return ((DefaultAudioSink) delegate).isEnded(); }
    @Override
    public PlaybackParameters getPlaybackParameters() { return ((DefaultAudioSink) delegate).getPlaybackParameters(); }
    /**
     * Reports support only for raw PCM formats that the delegate does not rate as 0, so encoded
     * formats are refused even when the delegate could accept them.
     */
    @Override
    public boolean supportsFormat(Format p0) {
        return "audio/raw".equals(p0.sampleMimeType) && ((DefaultAudioSink) delegate).getFormatSupport(p0) != 0;
    }
    /**
     * Non-PCM formats get 0 without consulting the delegate; PCM formats get the delegate's own
     * support level.
     */
    @Override
    public int getFormatSupport(Format p0) {
        return "audio/raw".equals(p0.sampleMimeType) ? ((DefaultAudioSink) delegate).getFormatSupport(p0) : 0;
    }
    @Override
    public void flush() { ((DefaultAudioSink) delegate).flush(); }
    @Override
    public void pause() { ((DefaultAudioSink) delegate).pause(); }
    @Override
    public void playToEndOfStream() throws AudioSink.WriteException { ((DefaultAudioSink) delegate).playToEndOfStream(); }
    @Override
    public void setVolume(float p0) { ((DefaultAudioSink) delegate).setVolume(p0); }
    @Override
    public void setClock(Clock p0) { ((DefaultAudioSink) delegate).setClock(p0); }
    @Override
    public void disableTunneling() { ((DefaultAudioSink) delegate).disableTunneling(); }
    @Override
    public void release() { ((DefaultAudioSink) delegate).release(); }
    @Override
    public boolean hasPendingData() { return ((DefaultAudioSink) delegate).hasPendingData(); }
    @Override
    public boolean handleBuffer(ByteBuffer p0, long p1, int p2) throws AudioSink.InitializationException, AudioSink.WriteException {
        return ((DefaultAudioSink) delegate).handleBuffer(p0, p1, p2);
    }
    @Override
    public void setAudioSessionId(int p0) { ((DefaultAudioSink) delegate).setAudioSessionId(p0); }
    @Override
    public long getAudioTrackBufferSizeUs() { return ((DefaultAudioSink) delegate).getAudioTrackBufferSizeUs(); }
    @Override
    public void reset() { ((DefaultAudioSink) delegate).reset(); }
    @Override
    public void setAudioAttributes(AudioAttributes p0) { ((DefaultAudioSink) delegate).setAudioAttributes(p0); }
    @Override
    public AudioAttributes getAudioAttributes() { return ((DefaultAudioSink) delegate).getAudioAttributes(); }
    @Override
    public void setPreferredDevice(AudioDeviceInfo p0) { ((DefaultAudioSink) delegate).setPreferredDevice(p0); }
    @Override
    public void setOffloadDelayPadding(int p0, int p1) { ((DefaultAudioSink) delegate).setOffloadDelayPadding(p0, p1); }
    @Override
    public long getCurrentPositionUs(boolean p0) { return ((DefaultAudioSink) delegate).getCurrentPositionUs(p0); }
    @Override
    public void enableTunnelingV21() { ((DefaultAudioSink) delegate).enableTunnelingV21(); }
    @Override
    public void setOffloadMode(int p0) { ((DefaultAudioSink) delegate).setOffloadMode(p0); }
    @Override
    public void handleDiscontinuity() { ((DefaultAudioSink) delegate).handleDiscontinuity(); }
    @Override
    public void setPlayerId(PlayerId p0) { ((DefaultAudioSink) delegate).setPlayerId(p0); }

    /**
     * Keeps the entry's key and replaces its value with the delegate EntryTransformer's result for
     * that key and value, returning a new immutable entry.
     */
    @Override
    public Object apply(Object p0) { return Maps.immutableEntry(((Map.Entry) p0).getKey(), ((Maps.EntryTransformer) delegate).transformEntry(((Map.Entry) p0).getKey(), ((Map.Entry) p0).getValue())); }

    /**
     * Ignores the key and applies the delegate Function to the value, which lets a Function-backed
     * instance serve wherever an EntryTransformer is expected.
     */
    @Override
    public Object transformEntry(Object p0, Object p1) { return ((Function) delegate).apply(p1); }
    /**
     * The offset is dropped and not forwarded to the delegate.
     */
    @Override
    public void setOutputStreamOffsetUs(long p0) { /* no-op */ }

    /**
     * Does not touch the delegate; the iterator splits lazily, as Splitter.split does.
     */
    public Iterator iterator(Splitter p0, CharSequence p1) { return p0.split(p1).iterator(); }

    /**
     * Handles Matroska binary elements for a demuxer delegate. Block (161) and SimpleBlock (163)
     * are parsed through the demuxer's blockState: 0 reads the track number, 1 reads the header
     * and lacing sizes, and 2 writes frames. Because that state lives on the demuxer, a later call
     * resumes at the stage the previous one reached. Other ids copy or skip element bytes into
     * demuxer or track fields.
     */
    public void onBinaryElement(int id, int size, ExtractorInput input) throws IOException {
        mkv.MatroskaDemuxer demuxer = (mkv.MatroskaDemuxer) delegate;
        mkv.VarintReader varintReader = demuxer.varintReader;
        SparseArray tracks = demuxer.tracks;
        ParsableByteArray seekIdBytes = demuxer.seekIdBytes;
        ParsableByteArray scratch = demuxer.scratch;
        if (id == 161 || id == 163) {
            if (demuxer.blockState == 0) {
                // Reads the track number as a varint of up to 8 bytes; its byte length is kept so
                // the later size sums can subtract the bytes already consumed.
                demuxer.blockTrackNumber = (int) varintReader.readUnsignedVarint(input, false, true, 8);
                demuxer.blockTrackNumberLength = varintReader.lastLength;
                // The block duration is reset to the library's unset-time value so that a duration
                // from an earlier block does not carry over.
                demuxer.blockDurationUs = -9223372036854775807L;
                demuxer.blockState = 1;
                // Resetting scratch lets readScratch be called with running totals (3, then 4, 5
                // and so on), so header byte n sits at index n of scratch.getData().
                scratch.reset(0);
            }
            mkv.Track track = (mkv.Track) tracks.get(demuxer.blockTrackNumber);
            // Blocks for tracks that were never registered are skipped whole; the track-number
            // bytes were already read, so only the remainder of the element is skipped.
            if (track == null) {
                input.skipFully(size - demuxer.blockTrackNumberLength);
                demuxer.blockState = 0;
                return;
            }
            // Throws NullPointerException when the track has no output yet.
            track.output.getClass();
            if (demuxer.blockState == 1) {
                // Block header: track number, 16-bit relative timecode and flags.
                demuxer.readScratch(input, 3);
                // Bits 1 and 2 of the flags byte select the lacing: 0 none, 1 Xiph, 2 fixed-size,
                // 3 EBML. For example, flags 0x86 give (0x86 & 6) >> 1 = 3, which is EBML.
                int lacing = (scratch.getData()[2] & 6) >> 1;
                if (lacing == 0) {
                    demuxer.blockSampleCount = 1;
                    int[] sizes = demuxer.blockSampleSizes;
                    if (sizes == null) {
                        sizes = new int[1];
                    } else if (sizes.length < 1) {
                        sizes = new int[Math.max(sizes.length * 2, 1)];
                    }
                    demuxer.blockSampleSizes = sizes;
                    // An unlaced frame takes the whole rest of the element; for example, size 1000
                    // with a 1-byte track number leaves 1000 − 1 − 3 = 996 bytes.
                    sizes[0] = size - demuxer.blockTrackNumberLength - 3;
                } else {
                    demuxer.readScratch(input, 4);
                    // The lace byte stores the frame count minus one, so 0x02 means three frames.
                    int sampleCount = (scratch.getData()[3] & 0xff) + 1;
                    demuxer.blockSampleCount = sampleCount;
                    int[] sizes = demuxer.blockSampleSizes;
                    if (sizes == null) {
                        sizes = new int[sampleCount];
                    } else if (sizes.length < sampleCount) {
                        // The array grows to twice its length or to the needed count, whichever is
                        // larger: length 4 needing 5 becomes 8, and needing 20 becomes 20.
                        sizes = new int[Math.max(sizes.length * 2, sampleCount)];
                    }
                    demuxer.blockSampleSizes = sizes;
                    if (lacing != 2) {
                        if (lacing == 1) {
                            // Xiph lacing: each size is a run of 255 bytes ended by a smaller byte.
                            int sampleIndex = 0;
                            int totalSize = 0;
                            int headerSize = 4;
                            int lastIndex;
                            while (true) {
                                lastIndex = demuxer.blockSampleCount - 1;
                                if (sampleIndex >= lastIndex) {
                                    break;
                                }
                                demuxer.blockSampleSizes[sampleIndex] = 0;
                                while (true) {
                                    int nextHeaderSize = headerSize + 1;
                                    demuxer.readScratch(input, nextHeaderSize);
                                    int sizeByte = scratch.getData()[headerSize] & 0xff;
                                    int sampleSize = demuxer.blockSampleSizes[sampleIndex] += sizeByte;
                                    if (sizeByte != 255) {
                                        totalSize += sampleSize;
                                        sampleIndex++;
                                        headerSize = nextHeaderSize;
                                        break;
                                    }
                                    headerSize = nextHeaderSize;
                                }
                            }
                            // The last frame is whatever remains after the track number, the
                            // header and lace bytes, and the sizes already listed.
                            demuxer.blockSampleSizes[lastIndex] = size - demuxer.blockTrackNumberLength - headerSize - totalSize;
                        } else {
                            if (lacing != 3) {
                                throw ParserException.createForMalformedContainer("Unexpected lacing value: " + lacing, null);
                            }
                            // EBML lacing: first size is a varint, later ones are signed differences.
                            int sampleIndex = 0;
                            int totalSize = 0;
                            int headerSize = 4;
                            int lastIndex;
                            while (true) {
                                lastIndex = demuxer.blockSampleCount - 1;
                                if (sampleIndex >= lastIndex) {
                                    break;
                                }
                                demuxer.blockSampleSizes[sampleIndex] = 0;
                                int position = headerSize + 1;
                                demuxer.readScratch(input, position);
                                // A zero first byte carries no length-marker bit, so the varint's
                                // length cannot be determined.
                                if (scratch.getData()[headerSize] == 0) {
                                    throw ParserException.createForMalformedContainer("No valid varint length mask found", null);
                                }
                                int lengthIndex = 0;
                                long value;
                                int varintEnd;
                                while (true) {
                                    if (lengthIndex >= 8) {
                                        value = 0L;
                                        varintEnd = position;
                                        break;
                                    }
                                    // The position of the first set bit gives the number of extra
                                    // bytes: 0x80 means none, 0x40 one more, and so on, down to
                                    // 0x01 for seven more.
                                    int lengthMask = 1 << 7 - lengthIndex;
                                    if ((scratch.getData()[headerSize] & lengthMask) == 0) {
                                        lengthIndex++;
                                        continue;
                                    }
                                    varintEnd = position + lengthIndex;
                                    demuxer.readScratch(input, varintEnd);
                                    // The marker bit is cleared from the first byte, and the
                                    // following bytes are appended big-endian.
                                    value = scratch.getData()[headerSize] & 0xff & ~lengthMask;
                                    for (; position < varintEnd; position++) {
                                        value = value << 8 | scratch.getData()[position] & 0xff;
                                    }
                                    if (sampleIndex > 0) {
                                        // Subtracting 2^(7·n+6) − 1 centres the value on zero; a
                                        // one-byte 0xBF gives 63 − 63 = 0, meaning the same size
                                        // as the previous frame.
                                        value -= (1L << lengthIndex * 7 + 6) - 1L;
                                    }
                                    break;
                                }
                                // Differences are checked to fit in an int before they are added
                                // to the previous frame's size.
                                if (value < -2147483648L || value > 2147483647L) {
                                    throw ParserException.createForMalformedContainer("EBML lacing sample size out of range.", null);
                                }
                                int sampleSize = (int) value;
                                int[] laceSizes = demuxer.blockSampleSizes;
                                if (sampleIndex != 0) {
                                    sampleSize += laceSizes[sampleIndex - 1];
                                }
                                laceSizes[sampleIndex] = sampleSize;
                                totalSize += sampleSize;
                                sampleIndex++;
                                headerSize = varintEnd;
                            }
                            demuxer.blockSampleSizes[lastIndex] = size - demuxer.blockTrackNumberLength - headerSize - totalSize;
                        }
                    } else {
                        // Fixed-size lacing.
                        int laceDataSize = size - demuxer.blockTrackNumberLength - 4;
                        int count = demuxer.blockSampleCount;
                        Arrays.fill(sizes, 0, count, laceDataSize / count);
                    }
                }
                byte[] header = scratch.getData();
                // The first byte is signed, so the 16-bit relative timecode can be negative: 0xFF
                // 0xF6 gives −256 | 246 = −10.
                int timecodeHigh = header[0] << 8;
                int timecode = header[1] & 0xff | timecodeHigh;
                long clusterTimecodeUs = demuxer.clusterTimecodeUs;
                // The block time is the scaled relative timecode added to the cluster's start
                // time.
                demuxer.blockTimeUs = demuxer.scaleTimecodeToUs(timecode) + clusterTimecodeUs;
                // Frames of type-1 tracks are all flagged 1, the key-frame flag. Other tracks get
                // 1 only for a SimpleBlock with bit 0x80 set; a plain Block gets 0 here.
                demuxer.blockFlags = track.type != 1 && (id != 163 || (scratch.getData()[2] & 0x80) != 128) ? 0 : 1;
                demuxer.blockState = 2;
                demuxer.blockSampleIndex = 0;
            }
            // SimpleBlock frames are written and committed at once, each offset by its index times
            // the default frame duration. For example, with a 20,000,000 ns default duration,
            // frame 2 lands 40,000 µs after the block time.
            if (id == 163) {
                while (true) {
                    int sampleIndex = demuxer.blockSampleIndex;
                    if (sampleIndex >= demuxer.blockSampleCount) {
                        break;
                    }
                    int sampleSize = demuxer.writeSampleData(input, track, demuxer.blockSampleSizes[sampleIndex], false);
                    long blockTimeUs = demuxer.blockTimeUs;
                    demuxer.commitSampleToOutput(track, demuxer.blockSampleIndex * track.defaultSampleDurationNs / 1000 + blockTimeUs,
                            demuxer.blockFlags, sampleSize, 0);
                    demuxer.blockSampleIndex++;
                }
                demuxer.blockState = 0;
                return;
            }
            // Plain Block frames are written but not committed here; each slot of blockSampleSizes
            // is overwritten with the byte count actually written, and blockState is left
            // unchanged.
            while (true) {
                int sampleIndex = demuxer.blockSampleIndex;
                if (sampleIndex >= demuxer.blockSampleCount) {
                    return;
                }
                int[] sizes = demuxer.blockSampleSizes;
                sizes[sampleIndex] = demuxer.writeSampleData(input, track, sizes[sampleIndex], true);
                demuxer.blockSampleIndex++;
            }
        }
        switch (id) {
            // BlockAdditional data is used only while a block is in its writing stage. The bytes
            // are kept in supplementalData only for additional id 4 on a track whose codec id is
            // "V_VP9"; in every other case at that stage they are skipped.
            case 165: {
                if (demuxer.blockState == 2) {
                    mkv.Track track = (mkv.Track) tracks.get(demuxer.blockTrackNumber);
                    int additionalId = demuxer.blockAdditionalId;
                    ParsableByteArray supplemental = demuxer.supplementalData;
                    if (additionalId == 4 && "V_VP9".equals(track.codecId)) {
                        supplemental.reset(size);
                        input.readFully(supplemental.getData(), 0, size);
                        return;
                    }
                    input.skipFully(size);
                }
                return;
            }
            case 16877: {
                // The bytes are stored only when the block-add type set earlier by element 16871
                // matches one of the two accepted codes; otherwise they are skipped.
                demuxer.assertInTrackEntry(id);
                mkv.Track current = demuxer.currentTrack;
                int addIdType = current.blockAddIdType;
                if (addIdType != 1685485123 && addIdType != 1685480259) {
                    input.skipFully(size);
                    return;
                }
                input.readFully(current.dolbyVisionConfigBytes = new byte[size], 0, size);
                return;
            }
            case 16981: {
                demuxer.assertInTrackEntry(id);
                // The track keeps these bytes as-is; element 16980 has already limited the
                // compression algorithm to 3.
                input.readFully(demuxer.currentTrack.sampleStrippedBytes = new byte[size], 0, size);
                return;
            }
            case 18402: {
                // The key id is read before the track-entry check, so the element's bytes are
                // consumed even when that check throws.
                byte[] keyId = new byte[size];
                input.readFully(keyId, 0, size);
                demuxer.assertInTrackEntry(id);
                // Encryption is recorded as crypto mode 1 with no encrypted or clear block
                // pattern.
                demuxer.currentTrack.cryptoData = new TrackOutput.CryptoData(1, keyId, 0, 0);
                return;
            }
            case 21419: {
                // The id is right-aligned in a zeroed 4-byte buffer: 2 bytes 0x12 0x34 land at
                // offsets 2 and 3 and read back as 0x00001234.
                Arrays.fill(seekIdBytes.getData(), (byte) 0);
                input.readFully(seekIdBytes.getData(), 4 - size, size);
                seekIdBytes.setPosition(0);
                demuxer.seekEntryId = (int) seekIdBytes.readUnsignedInt();
                return;
            }
            case 25506: {
                demuxer.assertInTrackEntry(id);
                input.readFully(demuxer.currentTrack.codecPrivate = new byte[size], 0, size);
                return;
            }
            case 30322: {
                demuxer.assertInTrackEntry(id);
                input.readFully(demuxer.currentTrack.projectionData = new byte[size], 0, size);
                return;
            }
            // Any binary element id not listed above is treated as a malformed container.
            default:
                throw ParserException.createForMalformedContainer("Unexpected id: " + id, null);
        }
    }

    /**
     * Called when a master element opens, with its id, content position and content size. It
     * resets per-element demuxer state, creates a track for each track entry and decides when the
     * seek map is sent. The getClass call throws NullPointerException when the demuxer has no
     * extractor output yet.
     */
    public void onMasterStart(int p0, long p1, long p2) throws ParserException {
        final mkv.MatroskaDemuxer demux1 = (mkv.MatroskaDemuxer) delegate;
        demux1.extractorOutput.getClass();
        switch (p0) {
            case 160: {
                // A new block group clears the reference flag and discard padding; integer
                // elements 251 and 30114 inside the group may set them again.
                demux1.blockHasReferenceBlock = false;
                demux1.discardPadding = 0;
                break;
            }
            case 174: {
                // Each track entry starts from defaults, with -1 meaning unset. It also gets 8000
                // Hz, one channel, language "eng", the default flag set and luminance values 1000
                // and 200, which the track's own elements may override later.
                final mkv.Track trackTmp = new mkv.Track();
                trackTmp.width = -1;
                trackTmp.height = -1;
                trackTmp.bitsPerChannel = -1;
                trackTmp.displayWidth = -1;
                trackTmp.displayHeight = -1;
                trackTmp.displayUnit = 0;
                trackTmp.projectionType = -1;
                trackTmp.projectionPoseYaw = 0.0f;
                trackTmp.projectionPosePitch = 0.0f;
                trackTmp.projectionPoseRoll = 0.0f;
                trackTmp.projectionData = null;
                trackTmp.stereoMode = -1;
                trackTmp.hasColorInfo = false;
                trackTmp.colorSpace = -1;
                trackTmp.colorTransfer = -1;
                trackTmp.colorRange = -1;
                trackTmp.maxContentLuminance = 1000;
                trackTmp.maxFrameAverageLuminance = 200;
                trackTmp.primaryRChromaticityX = -1.0f;
                trackTmp.primaryRChromaticityY = -1.0f;
                trackTmp.primaryGChromaticityX = -1.0f;
                trackTmp.primaryGChromaticityY = -1.0f;
                trackTmp.primaryBChromaticityX = -1.0f;
                trackTmp.primaryBChromaticityY = -1.0f;
                trackTmp.whitePointChromaticityX = -1.0f;
                trackTmp.whitePointChromaticityY = -1.0f;
                trackTmp.maxMasteringLuminance = -1.0f;
                trackTmp.minMasteringLuminance = -1.0f;
                trackTmp.channelCount = 1;
                trackTmp.audioBitDepth = -1;
                trackTmp.sampleRate = 8000;
                trackTmp.codecDelayNs = 0L;
                trackTmp.seekPreRollNs = 0L;
                trackTmp.initialized = false;
                trackTmp.flagDefault = true;
                trackTmp.language = "eng";
                demux1.currentTrack = trackTmp;
                // The container type is copied from the DocType read earlier by onStringElement,
                // so DocType must be seen before any track entry.
                trackTmp.isWebm = demux1.isWebm;
                break;
            }
            case 524531317: {
                // At the first cluster with no seek map sent, a known cues position with seeking
                // to cues enabled defers the map through pendingSeekToCues; otherwise the file is
                // declared unseekable with the known duration.
                if (!demux1.sentSeekMap) {
                    if (demux1.seekForCuesEnabled && demux1.cuesContentPosition != -1L) {
                        demux1.pendingSeekToCues = true;
                        break;
                    }
                    demux1.extractorOutput.seekMap(new SeekMap.Unseekable(demux1.durationUs));
                    demux1.sentSeekMap = true;
                    break;
                }
                break;
            }
            case 475249515: {
                if (!demux1.sentSeekMap) {
                    demux1.cuesSeen = true;
                    break;
                }
                break;
            }
            case 408125543: {
                // A Segment that starts again at the recorded position is accepted, for instance
                // when it is read a second time; a Segment starting anywhere else is rejected.
                if (demux1.segmentContentPosition == -1L || demux1.segmentContentPosition == p1) {
                    demux1.segmentContentPosition = p1;
                    demux1.segmentContentSize = p2;
                    break;
                }
                throw ParserException.createForUnsupportedContainerFeature("Multiple Segment elements not supported");
            }
            case 183: {
                if (!demux1.sentSeekMap) {
                    // Cue state is reset only until the seek map has been sent, and the cue
                    // elements are required to sit inside Cues.
                    demux1.assertInCues(p0);
                    demux1.cueTrack = -1;
                    demux1.cueClusterPosition = -1L;
                    demux1.cueRelativePosition = -1L;
                    break;
                }
                break;
            }
            case 20533: {
                demux1.assertInTrackEntry(p0);
                demux1.currentTrack.hasContentEncryption = true;
                break;
            }
            case 21968: {
                demux1.assertInTrackEntry(p0);
                demux1.currentTrack.hasColorInfo = true;
                break;
            }
            case 19899: {
                // Both parts of a seek entry are reset so that a missing id or position inside the
                // entry stays -1.
                demux1.seekEntryId = -1;
                demux1.seekEntryPosition = -1L;
                break;
            }
            case 187: {
                if (!demux1.sentSeekMap) {
                    demux1.assertInCues(p0);
                    demux1.cueTimeUs = -9223372036854775807L;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Applies integer element values (p0) by element id (p1). Track fields require an open track
     * entry. Cue fields are taken only before the seek map is sent. Header and encoding elements
     * with unsupported values throw ParserException.
     */
    public void onIntegerElement(long p0, int p1) throws ParserException {
        final mkv.MatroskaDemuxer demux1 = (mkv.MatroskaDemuxer) delegate;
        switch (p1) {
            case 136: {
                demux1.assertInTrackEntry(p1);
                demux1.currentTrack.flagDefault = (p0 == 1L);
                break;
            }
            case 21930: {
                demux1.assertInTrackEntry(p1);
                demux1.currentTrack.flagForced = (p0 == 1L);
                break;
            }
            case 16980: {
                // Element 16980 accepts only value 3 and rejects every other value.
                if (p0 != 3L) {
                    throw ParserException.createForUnsupportedContainerFeature("ContentCompAlgo " + p0 + " not supported");
                }
                break;
            }
            case 251: {
                demux1.blockHasReferenceBlock = true;
                break;
            }
            case 21420: {
                // The position is relative to the segment's content start; for example, a segment
                // at 4000 with value 1200 gives 5200.
                demux1.seekEntryPosition = demux1.segmentContentPosition + p0;
                break;
            }
            // DocTypeReadVersion may be 1 or 2; anything else is rejected.
            case 17029: {
                if (p0 < 1L || p0 > 2L) {
                    throw ParserException.createForUnsupportedContainerFeature("DocTypeReadVersion " + p0 + " not supported");
                }
                break;
            }
            case 20530: {
                if (p0 != 1L) {
                    throw ParserException.createForUnsupportedContainerFeature("ContentEncodingScope " + p0 + " not supported");
                }
                break;
            }
            case 231: {
                demux1.clusterTimecodeUs = demux1.scaleTimecodeToUs(p0);
                break;
            }
            case 155: {
                demux1.blockDurationUs = demux1.scaleTimecodeToUs(p0);
                break;
            }
            case 18408: {
                if (p0 != 1L) {
                    throw ParserException.createForUnsupportedContainerFeature("AESSettingsCipherMode " + p0 + " not supported");
                }
                break;
            }
            case 30321: {
                demux1.assertInTrackEntry(p1);
                // Values 0 to 3 are copied; any other value leaves the default -1.
                switch ((int) p0) {
                    case 0: {
                        demux1.currentTrack.projectionType = 0;
                        break;
                    }
                    case 1: {
                        demux1.currentTrack.projectionType = 1;
                        break;
                    }
                    case 2: {
                        demux1.currentTrack.projectionType = 2;
                        break;
                    }
                    case 3: {
                        demux1.currentTrack.projectionType = 3;
                        break;
                    }
                }
                break;
            }
            case 179: {
                if (!demux1.sentSeekMap) {
                    demux1.assertInCues(p1);
                    demux1.cueTimeUs = demux1.scaleTimecodeToUs(p0);
                    break;
                }
                break;
            }
            case 247: {
                if (!demux1.sentSeekMap) {
                    demux1.assertInCues(p1);
                    demux1.cueTrack = (int) p0;
                    break;
                }
                break;
            }
            case 21680: {
                demux1.assertInTrackEntry(p1);
                demux1.currentTrack.displayWidth = (int) p0;
                break;
            }
            case 21682: {
                demux1.assertInTrackEntry(p1);
                demux1.currentTrack.displayUnit = (int) p0;
                break;
            }
            case 21690: {
                demux1.assertInTrackEntry(p1);
                demux1.currentTrack.displayHeight = (int) p0;
                break;
            }
            case 21945: {
                demux1.assertInTrackEntry(p1);
                // The file's 1 is stored as 2 and its 2 as 1; other values leave colorRange at -1.
                switch ((int) p0) {
                    case 1: {
                        demux1.currentTrack.colorRange = 2;
                        break;
                    }
                    case 2: {
                        demux1.currentTrack.colorRange = 1;
                        break;
                    }
                }
                break;
            }
            // A bit depth alone is enough to mark the track as having colour information.
            case 21938: {
                demux1.assertInTrackEntry(p1);
                demux1.currentTrack.hasColorInfo = true;
                demux1.currentTrack.bitsPerChannel = (int) p0;
                break;
            }
            case 17143: {
                if (p0 != 1L) {
                    throw ParserException.createForUnsupportedContainerFeature("EBMLReadVersion " + p0 + " not supported");
                }
                break;
            }
            case 186: {
                demux1.assertInTrackEntry(p1);
                demux1.currentTrack.height = (int) p0;
                break;
            }
            case 20529: {
                if (p0 != 0L) {
                    throw ParserException.createForUnsupportedContainerFeature("ContentEncodingOrder " + p0 + " not supported");
                }
                break;
            }
            case 131: {
                demux1.assertInTrackEntry(p1);
                // The Matroska track types 1 (video), 2 (audio), 17 (subtitle) and 33 (metadata)
                // are mapped to the library's type numbers 2, 1, 3 and 5; any other type becomes
                // -1.
                switch ((int) p0) {
                    case 1: {
                        demux1.currentTrack.type = 2;
                        break;
                    }
                    case 2: {
                        demux1.currentTrack.type = 1;
                        break;
                    }
                    case 17: {
                        demux1.currentTrack.type = 3;
                        break;
                    }
                    case 33: {
                        demux1.currentTrack.type = 5;
                        break;
                    }
                    default: {
                        demux1.currentTrack.type = -1;
                        break;
                    }
                }
                break;
            }
            case 238: {
                demux1.blockAdditionalId = (int) p0;
                break;
            }
            case 215: {
                demux1.assertInTrackEntry(p1);
                demux1.currentTrack.number = (int) p0;
                break;
            }
            case 176: {
                demux1.assertInTrackEntry(p1);
                demux1.currentTrack.width = (int) p0;
                break;
            }
            case 241: {
                if (!demux1.sentSeekMap) {
                    demux1.assertInCues(p1);
                    // Only the first cluster position inside each cue track positions entry is
                    // kept, because element 183 resets it to -1.
                    if (demux1.cueClusterPosition == -1L) {
                        demux1.cueClusterPosition = p0;
                        break;
                    }
                    break;
                }
                break;
            }
            case 240: {
                if (!demux1.sentSeekMap) {
                    demux1.assertInCues(p1);
                    if (demux1.cueRelativePosition == -1L) {
                        // As with the cluster position, only the first relative position per entry
                        // is kept.
                        demux1.cueRelativePosition = p0;
                        break;
                    }
                    break;
                }
                break;
            }
            case 30114: {
                demux1.discardPadding = p0;
                break;
            }
            case 2352003: {
                demux1.assertInTrackEntry(p1);
                // The value is narrowed to int before it is stored; the SimpleBlock path
                // multiplies it by the frame index to compute timestamps.
                demux1.currentTrack.defaultSampleDurationNs = (int) p0;
                break;
            }
            case 25188: {
                demux1.assertInTrackEntry(p1);
                demux1.currentTrack.audioBitDepth = (int) p0;
                break;
            }
            case 22186: {
                demux1.assertInTrackEntry(p1);
                demux1.currentTrack.codecDelayNs = (long) p0;
                break;
            }
            case 22203: {
                demux1.assertInTrackEntry(p1);
                demux1.currentTrack.seekPreRollNs = (long) p0;
                break;
            }
            case 159: {
                demux1.assertInTrackEntry(p1);
                demux1.currentTrack.channelCount = (int) p0;
                break;
            }
            case 2807729: {
                demux1.timecodeScale = (long) p0;
                break;
            }
            case 21998: {
                demux1.assertInTrackEntry(p1);
                demux1.currentTrack.maxBlockAdditionId = (int) p0;
                break;
            }
            case 16871: {
                demux1.assertInTrackEntry(p1);
                demux1.currentTrack.blockAddIdType = (int) p0;
                break;
            }
            case 18401: {
                if (p0 != 5L) {
                    throw ParserException.createForUnsupportedContainerFeature("ContentEncAlgo " + p0 + " not supported");
                }
                break;
            }
            case 21432: {
                demux1.assertInTrackEntry(p1);
                switch ((int) p0) {
                    // Values 15, 3, 1 and 0 are mapped to 3, 1, 2 and 0; other values leave
                    // stereoMode at -1.
                    case 15: {
                        demux1.currentTrack.stereoMode = 3;
                        break;
                    }
                    case 3: {
                        demux1.currentTrack.stereoMode = 1;
                        break;
                    }
                    case 1: {
                        demux1.currentTrack.stereoMode = 2;
                        break;
                    }
                    case 0: {
                        demux1.currentTrack.stereoMode = 0;
                    }
                }
                break;
            }
            case 21946: {
                demux1.assertInTrackEntry(p1);
                // An unmapped transfer value (-1) leaves the previous colorTransfer in place, and
                // unlike primaries this element does not set hasColorInfo.
                final int int1 = ColorInfo.isoTransferCharacteristicsToColorTransfer((int) p0);
                if (int1 != -1) {
                    demux1.currentTrack.colorTransfer = int1;
                    break;
                }
                break;
            }
            case 21947: {
                demux1.assertInTrackEntry(p1);
                demux1.currentTrack.hasColorInfo = true;
                // Primaries mark the track as having colour information even when the value maps
                // to no colour space.
                final int int2 = ColorInfo.isoColorPrimariesToColorSpace((int) p0);
                if (int2 != -1) {
                    demux1.currentTrack.colorSpace = int2;
                    break;
                }
                break;
            }
            case 21948: {
                demux1.assertInTrackEntry(p1);
                demux1.currentTrack.maxContentLuminance = (int) p0;
                break;
            }
            case 21949: {
                demux1.assertInTrackEntry(p1);
                demux1.currentTrack.maxFrameAverageLuminance = (int) p0;
                break;
            }
        }
    }

    /**
     * Applies string element values (p0) by element id (p1); track fields need an open track
     * entry.
     */
    public void onStringElement(String p0, int p1) throws ParserException {
        final mkv.MatroskaDemuxer demux1 = (mkv.MatroskaDemuxer) delegate;
        switch (p1) {
            case 134: {
                demux1.assertInTrackEntry(p1);
                demux1.currentTrack.codecId = p0;
                break;
            }
            case 17026: {
                // Only "webm" and "matroska" DocTypes are accepted, and isWebm records which one
                // was seen, for track entries opened afterwards.
                if ("webm".equals(p0) || "matroska".equals(p0)) {
                    demux1.isWebm = p0.equals("webm");
                    break;
                }
                throw ParserException.createForUnsupportedContainerFeature("DocType " + p0 + " not supported");
            }
            case 21358: {
                demux1.assertInTrackEntry(p1);
                demux1.currentTrack.name = p0;
                break;
            }
            case 2274716: {
                demux1.assertInTrackEntry(p1);
                // Overrides the "eng" default set when the track entry opened.
                demux1.currentTrack.language = p0;
                break;
            }
        }
    }
}
