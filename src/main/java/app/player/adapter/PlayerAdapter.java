/*
 * Gathers many small adapters in one class: each instance holds one object in target, and every
 * method casts it to the type that method needs, so an instance only works for the methods that
 * match the object it was built with. The methods cover a one-segment DASH index and a one-cue
 * subtitle, Gson object construction, track names built from Android resources, and a byte writer
 * for tag-length-value records. They also cover MediaCodec and packet-reader forwarding,
 * channel-guide callbacks, ID3 peeking and profile-install logging. The constructors pick target,
 * and no method changes it afterwards.
 */
package app.player.adapter;

import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.decoder.CryptoInfo;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.dash.DashSegmentIndex;
import androidx.media3.exoplayer.dash.manifest.RangedUri;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.source.SequenceableLoader;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.MpegAudioUtil;
import androidx.media3.extractor.metadata.id3.Id3Decoder;
import androidx.media3.extractor.text.Subtitle;

import android.content.res.Resources;
import android.media.MediaCodec;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.profileinstaller.ProfileInstallReceiver;
import androidx.profileinstaller.ProfileInstaller;

import com.google.common.collect.MultimapBuilder;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.UnsafeAllocator;
import com.google.gson.internal.reflect.ReflectionHelper;

import com.hierynomus.mssmb2.SMB2Packet;
import com.hierynomus.protocol.PacketData;
import com.hierynomus.protocol.commons.buffer.Buffer;
import com.hierynomus.protocol.transport.PacketFactory;
import com.hierynomus.smbj.common.SmbPath;
import com.hierynomus.smbj.paths.PathResolveException;
import com.hierynomus.smbj.paths.PathResolver;
import com.hierynomus.smbj.paths.SymlinkPathResolver;
import com.hierynomus.smbj.session.Session;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import renderer.AudioRendererHostHolder;

import encoding.MessageField;
import encoding.PlaylistLoader;
import encoding.ProtoOutputStream;
import encoding.RecordIcon;

import playback.LruIndexMap;
import playback.MediaPeriodHolder;
import playback.Period;

import sink.DataSink;


import tv.clear.player.ChannelGuideDialog;
import tv.clear.player.ChannelGuideView;
import tv.clear.player.LogoOverlay;
import tv.clear.player.MediaItem;
import tv.clear.player.PlayerListener;
import tv.clear.player.Programme;
import tv.viewgo.player.R;



public class PlayerAdapter implements DashSegmentIndex, PacketFactory, ObjectConstructor, Subtitle, SequenceableLoader.Callback, DataSink, DrmSessionManager.DrmSessionReference, ProfileInstaller.DiagnosticsCallback, PlayerListener {
    /**
     * Single delegate for every method. Its runtime type must match the method called, since each
     * method casts it without checking and a mismatch throws ClassCastException.
     */
    public Object target;
    /**
     * Read only by construct, where 8 means allocating without a constructor.
     */
    public final int kind;

    /**
     * Stores the given object as is, so the caller decides which group of methods this instance
     * serves.
     */
    public PlayerAdapter(int kind, Object o) {
        this.kind = kind;
        this.target = o;
    }

    /**
     * Bytes writeVarint emits for i: one when i is below 128, otherwise one length byte plus one
     * byte per significant byte. For 300, the loop shifts 300 to 1 and then to 0, giving 3, which
     * matches the three bytes 0x82 0x01 0x2C.
     */
    public static int varint32Size(int i) {
        if (i < 128) {
            return 1;
        }
        int i3 = 2;
        while (true) {
            i >>>= 8;
            if (i == 0) {
                return i3;
            }
            i3++;
        }
    }

    /**
     * Total size of a field that writeBytesField writes with content length i: the length prefix,
     * one tag byte when z is set, then the content. For i = 200 and z true, this is 2 + 1 + 200 =
     * 203.
     */
    public static int fieldSize(int i, boolean z) {
        int i3 = z ? 1 : 0;
        return varint32Size(i) + i3 + i;
    }

    /**
     * Bytes writeTagAndLength emits for tag number i: one below 31, otherwise the marker byte plus
     * one byte per 7-bit group. For 200, shifting by 7 gives 1 and then 0, so the result is 3.
     */
    public static int varint31Size(int i) {
        if (i < 31) {
            return 1;
        }
        int i3 = 2;
        while (true) {
            i >>>= 7;
            if (i == 0) {
                return i3;
            }
            i3++;
        }
    }

    /**
     * Together with the other segment-index methods, this describes a single segment numbered 0
     * that starts at 0, lasts the whole period and is always available.
     */
    @Override
    public long getAvailableSegmentCount(long j, long j3) {
        return 1L;
    }

    @Override
    public void onDismiss() {
        ChannelGuideView channelGuideView = (ChannelGuideView) this.target;
        ChannelGuideDialog channelGuideDialog = channelGuideView.model;
        long j = channelGuideDialog.lastShownTime;
        long j3 = channelGuideDialog.clock.lastTime;
        // When the clock has moved since the guide was last drawn, the whole preview and list are
        // redrawn. Otherwise only the logo rows of the selected channel are redrawn.
        if (j != j3) {
            channelGuideDialog.lastShownTime = j3;
            channelGuideDialog.channelPreview.invalidate();
            channelGuideDialog.channelList.invalidateRows(null);
            channelGuideDialog.scheduleScrollSync();
            return;
        }
        // Unbound overlays are skipped before their channel is read, because the &&
        // short-circuits.
        for (Object o : channelGuideView.rows) {
            LogoOverlay logoOverlay = (LogoOverlay) o;
            if (logoOverlay.bound && logoOverlay.channel.id.equals(channelGuideDialog.selectedChannelKey)) {
                logoOverlay.view.invalidate();
            }
        }
        channelGuideView.updateInfoBar();
        channelGuideDialog.scheduleScrollSync();
    }

    @Override
    public Object construct() {
        // Kind 8 holds a Class and allocates it without running any constructor. Every other kind
        // holds a Constructor that is called with no arguments.
        switch (this.kind) {
            case 8:
                Class cls = (Class) this.target;
                try {
                    return UnsafeAllocator.INSTANCE.newInstance(cls);
                } catch (Exception e2) {
                    throw new RuntimeException("Unable to create instance of " + cls + ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.", e2);
                }
            default:
                Constructor constructor = (Constructor) this.target;
                try {
                    // Constructor.newInstance treats a null argument array as zero arguments.
                    return constructor.newInstance(null);
                } catch (InstantiationException e5) {
                    throw new RuntimeException("Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor) + "' with no args", e5);
                } catch (InvocationTargetException e6) {
                    // The cause is passed on instead of the wrapper, so callers see the exception
                    // the constructor itself threw.
                    throw new RuntimeException("Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor) + "' with no args", e6.getCause());
                } catch (IllegalAccessException e7) {
                    throw new RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.11.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", e7);
                }
        }
    }

    /**
     * The subtitle methods expose one event at time 0, whose cues are the target list.
     */
    @Override
    public int getEventTimeCount() {
        return 1;
    }

    /**
     * Builds the language part of a track label plus its roles, falling back to the format's own
     * label. For the language fr shown in an English locale, the display name French is kept with
     * its first code point uppercased.
     */
    public String buildTrackLabel(Format channel) {
        String strH;
        String str = channel.language;
        String str2 = channel.label;
        // A missing language, or und, gives no language part.
        if (TextUtils.isEmpty(str) || "und".equals(str)) {
            strH = "";
        } else {
            Locale localeForLanguageTag = Locale.forLanguageTag(str);
            String info = Util.DEVICE_DEBUG_INFO;
            Locale defaultLocale = Locale.getDefault(Locale.Category.DISPLAY);
            String displayName = localeForLanguageTag.getDisplayName(defaultLocale);
            if (TextUtils.isEmpty(displayName)) {
                strH = "";
            } else {
                try {
                    // Uppercases by code point rather than by char, so a display name that starts
                    // with a surrogate pair is not split.
                    int iOffsetByCodePoints = displayName.offsetByCodePoints(0, 1);
                    String strSubstring = displayName.substring(0, iOffsetByCodePoints);
                    String upperCase = strSubstring.toUpperCase(defaultLocale);
                    strH = upperCase + displayName.substring(iOffsetByCodePoints);
                } catch (IndexOutOfBoundsException e2) {
                    strH = displayName;
                }
            }
        }
        String strJoinNonEmpty = joinNonEmpty(strH, buildRoleLabel(channel));
        // If neither the language nor the roles produced text, the format label is used, or an
        // empty string when that label is empty or null.
        return TextUtils.isEmpty(strJoinNonEmpty) ? TextUtils.isEmpty(str2) ? "" : str2 : strJoinNonEmpty;
    }

    /**
     * Joins one role name for each set bit in roleFlags, in this order: 2, 4, 8, and then 64 or
     * 1024 for closed captions. Target must be Resources.
     */
    public String buildRoleLabel(Format channel) {
        Resources resources = (Resources) this.target;
        String strJoinNonEmpty = (channel.roleFlags & 2) != 0 ? resources.getString(R.string.exo_track_role_alternate) : "";
        if ((channel.roleFlags & 4) != 0) {
            strJoinNonEmpty = joinNonEmpty(strJoinNonEmpty, resources.getString(R.string.exo_track_role_supplementary));
        }
        if ((channel.roleFlags & 8) != 0) {
            strJoinNonEmpty = joinNonEmpty(strJoinNonEmpty, resources.getString(R.string.exo_track_role_commentary));
        }
        return (channel.roleFlags & 1088) != 0 ? joinNonEmpty(strJoinNonEmpty, resources.getString(R.string.exo_track_role_closed_captions)) : strJoinNonEmpty;
    }

    /**
     * Both factories wrap the same target stream, so whatever either one writes lands in one
     * buffer.
     */
    public ProtoOutputStream newOutputStream() {
        return new ProtoOutputStream(16, (ByteArrayOutputStream) this.target);
    }

    public PlaylistLoader newWriter() {
        return new PlaylistLoader(16, (ByteArrayOutputStream) this.target);
    }

    /**
     * Video tracks get role, resolution and bitrate, audio tracks get language label, channel
     * layout and bitrate, and other tracks get only the language label. An empty result falls back
     * to an unknown-track string, which names the language when there is one.
     */
    public String buildTrackName(Format channel) {
        String strJoinNonEmpty;
        String strJoinNonEmpty2;
        Resources resources = (Resources) this.target;
        String str = channel.sampleMimeType;
        int i = channel.bitrate;
        int i3 = channel.channelCount;
        int i4 = channel.height;
        int i5 = channel.width;
        String str2 = channel.codecs;
        int i_ = MimeTypes.getTrackType(str);
        // Track type: 2 is video, 1 is audio, -1 is unknown.
        int i7 = (i_ != -1 ? i_ : MimeTypes.getVideoMediaMimeType(str2) != null ? 2 : MimeTypes.getAudioMediaMimeType(str2) != null ? 1 : (i5 == -1 && i4 == -1) ? (i3 == -1 && channel.sampleRate == -1) ? -1 : 1 : 2);
        if (i7 == 2) {
            // Bitrate is shown in Mbit/s, so 2500000 becomes 2.5. A dimension or bitrate of -1
            // means unset and is left out.
            strJoinNonEmpty = joinNonEmpty(buildRoleLabel(channel), (i5 == -1 || i4 == -1) ? "" : resources.getString(R.string.exo_track_resolution, Integer.valueOf(i5), Integer.valueOf(i4)), i == -1 ? "" : resources.getString(R.string.exo_track_bitrate, Float.valueOf(i / 1000000.0f)));
        } else if (i7 == 1) {
            String strBuildTrackLabel = buildTrackLabel(channel);
            // Counts of 1 and 2 give mono and stereo, 6 or 7 give 5.1, and 8 gives 7.1. Any other
            // count of 3 or more gives generic surround, and an unset count or one below 1 gives
            // no layout text.
            if (i3 != -1 && i3 >= 1) {
                if (i3 == 1) {
                    strJoinNonEmpty2 = resources.getString(R.string.exo_track_mono);
                } else if (i3 == 2) {
                    strJoinNonEmpty2 = resources.getString(R.string.exo_track_stereo);
                } else if (i3 == 6 || i3 == 7) {
                    strJoinNonEmpty2 = resources.getString(R.string.exo_track_surround_5_point_1);
                } else {
                    if (i3 == 8) {
                        strJoinNonEmpty2 = resources.getString(R.string.exo_track_surround_7_point_1);
                    } else {
                        strJoinNonEmpty2 = resources.getString(R.string.exo_track_surround);
                    }
                }
            } else {
                strJoinNonEmpty2 = "";
            }
            strJoinNonEmpty = joinNonEmpty(strBuildTrackLabel, strJoinNonEmpty2, i == -1 ? "" : resources.getString(R.string.exo_track_bitrate, Float.valueOf(i / 1000000.0f)));
        } else {
            strJoinNonEmpty = buildTrackLabel(channel);
        }
        if (!strJoinNonEmpty.isEmpty()) {
            return strJoinNonEmpty;
        }
        String str3 = channel.language;
        if (str3 == null || str3.trim().isEmpty()) {
            return resources.getString(R.string.exo_track_unknown);
        }
        return resources.getString(R.string.exo_track_unknown_name, str3);
    }

    /**
     * Folds the non-empty parts pairwise through the exo_item_list format, so A, empty, B, C
     * becomes item_list(item_list(A, B), C). No part may be null, because each one is checked with
     * isEmpty.
     */
    public String joinNonEmpty(String... strArr) {
        String string = "";
        for (String str : strArr) {
            if (!str.isEmpty()) {
                if (TextUtils.isEmpty(string)) {
                    string = str;
                } else {
                    string = ((Resources) this.target).getString(R.string.exo_item_list, string, str);
                }
            }
        }
        return string;
    }

    public void reportSinkError(Exception exc) {
        Log.e("MediaCodecAudioRenderer", "Audio sink error", exc);
        AudioRendererEventListener.EventDispatcher audioRendererHost = ((AudioRendererHostHolder) this.target).eventDispatcher;
        // The dispatcher posts the error to its listener's handler, when it has one.
        audioRendererHost.audioSinkError(exc);
    }

    /**
     * Counts down pending preparations. Only a call that leaves pendingCount at zero or below
     * builds the merged track groups and reports the holder as prepared.
     */
    public void finishCodecSetup() {
        MediaPeriodHolder mediaPeriodHolder = (MediaPeriodHolder) this.target;
        int i = mediaPeriodHolder.pendingCount - 1;
        mediaPeriodHolder.pendingCount = i;
        if (i > 0) {
            return;
        }
        // The first pass sizes the array and the second fills it in period order, so track-group
        // indices run across periods. Two periods with 2 and 3 groups get indices 0-1 and 2-4.
        int length = 0;
        for (Period period : mediaPeriodHolder.periods) {
            period.prepare();
            length += period.trackGroups.length;
        }
        TrackGroup[] trackGroupArr = new TrackGroup[length];
        int i3 = 0;
        for (Period period2 : mediaPeriodHolder.periods) {
            period2.prepare();
            int i4 = period2.trackGroups.length;
            for (int i5 = 0; i5 < i4; i5++) {
                period2.prepare();
                trackGroupArr[i3] = period2.trackGroups.get(i5);
                i3++;
            }
        }
        mediaPeriodHolder.trackGroups = new TrackGroupArray(trackGroupArr);
        // The callback runs after trackGroups is set, so it can read the merged array.
        mediaPeriodHolder.callback.onPrepared(mediaPeriodHolder);
    }

    /**
     * Peeks past leading ID3 tags, decoding the first one, then scans up to {@code searchLimit}
     * bytes for a frame header. The peek position is left just after the tags.
     */
    public Metadata readId3Tag(ExtractorInput extractorInput, Id3Decoder.FramePredicate framePredicate, int searchLimit) throws IOException {
        // Target is the scratch buffer. From the int constructor it starts at 10 bytes and grows
        // to 20 once the scan moves past the first window.
        ParsableByteArray scratch = (ParsableByteArray) this.target;
        Metadata id3Frame = null;
        int peekedId3Bytes = 0;
        // Each pass of the outer loop starts a fresh scan at the current peek position, which is
        // right after the last tag found.
        while (true) {
            int searchedBytes = 0;
            while (true) {
                // A 10-byte window slides one byte per step over the 20-byte buffer. Step 0 peeks
                // 10 bytes into 0..9, and step n puts its one new byte at index (n mod 10) + 9.
                int windowOffset = searchedBytes % 10;
                int windowEnd = windowOffset + 10;
                // Every tenth step, the bytes at 10..18 move to 0..8 so the window can wrap back
                // to offset 0. At step 10 the window becomes 0..9, with the new byte at index 9.
                if (windowOffset == 0 && searchedBytes != 0) {
                    byte[] data = scratch.getData();
                    System.arraycopy(data, 10, data, 0, 9);
                }
                int readLength;
                if (searchedBytes == 0) {
                    readLength = 10;
                } else {
                    readLength = 1;
                }
                try {
                    extractorInput.peekFully(scratch.getData(), windowEnd - readLength, readLength);
                } catch (EOFException unused) {
                    extractorInput.resetPeekPosition();
                    extractorInput.advancePeekPosition(peekedId3Bytes);
                    return id3Frame;
                }
                scratch.setPosition(windowOffset);
                scratch.setLimit(windowEnd);
                if (scratch.bytesLeft() < 3) {
                    throw new IndexOutOfBoundsException("position=" + scratch.getPosition() + ", limit=" + scratch.limit());
                }
                int tagHeader = scratch.readUnsignedInt24();
                // Rewinds the position so the same bytes can be read again, either as a tag header
                // or as a frame header.
                scratch.setPosition(scratch.getPosition() - 3);
                int tagStart = scratch.getPosition();
                if (tagHeader == Id3Decoder.ID3_TAG) {
                    // Skips the 3 marker bytes and the 3 version and flag bytes to reach the
                    // 4-byte synchsafe body size. The 10 header bytes are then added on top of
                    // that size.
                    scratch.skipBytes(6);
                    int tagBodySize = scratch.readSynchSafeInt();
                    int tagSize = tagBodySize + 10;
                    // Only the first tag is decoded. Its header is copied from the window and its
                    // body is peeked right after it, because the peek position sits at the window
                    // end. Later tags are only skipped.
                    if (id3Frame == null) {
                        byte[] tagData = new byte[tagSize];
                        System.arraycopy(scratch.getData(), tagStart, tagData, 0, 10);
                        extractorInput.peekFully(tagData, 10, tagBodySize);
                        id3Frame = new Id3Decoder(framePredicate).decode(tagData, tagSize);
                    } else {
                        extractorInput.advancePeekPosition(tagBodySize);
                    }
                    peekedId3Bytes += tagSize;
                    break;
                }
                // A bad frame header lets the scan go on one byte at a time, for up to searchLimit
                // steps. A valid header, or running out of steps, ends the search.
                if (MpegAudioUtil.getFrameSize(scratch.readInt()) == -1) {
                    if (searchedBytes == 0) {
                        // Growing the buffer to 20 bytes before step 1 makes room for the bytes
                        // past the first window.
                        scratch.ensureCapacity(20);
                    }
                    if (++searchedBytes <= searchLimit) {
                        continue;
                    }
                }
                // Resetting and then advancing puts the peek position just after the counted tag
                // bytes, however far the scan peeked.
                extractorInput.resetPeekPosition();
                extractorInput.advancePeekPosition(peekedId3Bytes);
                return id3Frame;
            }
        }
    }

    /**
     * Builds a new symlink resolver over the local resolver on every call and delegates to it.
     */
    public Object resolveSymlink(Session session, SMB2Packet packet, SmbPath path, PathResolver.ResolveAction<?> action) throws PathResolveException {
        return new SymlinkPathResolver(PathResolver.LOCAL).resolve(session, packet, path, action);
    }

    /**
     * Target must be a ByteArrayOutputStream, and every write method below appends to it in call
     * order.
     */
    public void writeByte(int i) throws IOException {
        ((ByteArrayOutputStream) this.target).write(i);
    }

    public void writeBytes(byte[] bArr, int i, int i2) throws IOException {
        ((ByteArrayOutputStream) this.target).write(bArr, i, i2);
    }

    // Short form below 128, otherwise a length-of-length byte followed by the big-endian value.
    public void writeVarint(int i) throws IOException {
        if (i < 128) {
            writeByte(i);
            return;
        }
        // The value is filled in from the end of a 5-byte array. For 300, the bytes 0x2C and 0x01
        // go in first, then 128 | 2 marks two value bytes, and 0x82 0x01 0x2C is written.
        byte[] bArr = new byte[5];
        int length = 5;
        while (true) {
            int i2 = length - 1;
            bArr[i2] = (byte) i;
            i >>>= 8;
            if (i == 0) {
                // 5 - i2 is the number of value bytes, which is at most 4 for an int.
                bArr[i2 - 1] = (byte) (128 | (5 - i2));
                writeBytes(bArr, i2 - 1, 6 - i2);
                return;
            }
            length = i2;
        }
    }

    public void writeAll(MessageField[] messageFieldArr) throws IOException {
        for (MessageField messageField : messageFieldArr) {
            // Each field is turned into a record and written through this same writer, so nested
            // output goes into the same stream.
            messageField.toRecord().encode(this, true);
        }
    }

    /**
     * Writes the optional tag byte, then the length, then the bytes. The total size matches
     * fieldSize(bArr.length, z).
     */
    public void writeBytesField(int i, boolean z, byte[] bArr) throws IOException {
        writeOptionalTag(i, z);
        writeVarint(bArr.length);
        writeBytes(bArr, 0, bArr.length);
    }

    public void writeMessageField(boolean z, int i, MessageField[] messageFieldArr) throws IOException {
        writeOptionalTag(i, z);
        // A lone 128 byte takes the place of a length, and two zero bytes end the contents, so the
        // size of the nested fields never has to be known in advance.
        writeByte(128);
        writeAll(messageFieldArr);
        writeByte(0);
        writeByte(0);
    }

    // Tag numbers from 31 on follow the marker byte in base-128 groups, high group first.
    public void writeTagAndLength(int i, int i2) throws IOException {
        if (i2 < 31) {
            writeByte(i | i2);
            return;
        }
        // Groups are stored backwards from index 5, and every group except the last one stored has
        // bit 128 set. For i2 = 200, 0x48 goes at index 5, 0x81 at 4 and the marker at 3, so three
        // bytes are written.
        byte[] bArr = new byte[6];
        int length = 5;
        bArr[5] = (byte) (i2 & 127);
        while (i2 > 127) {
            i2 >>>= 7;
            length--;
            bArr[length] = (byte) (i2 & 127 | 128);
        }
        int i4 = length - 1;
        bArr[i4] = (byte) (i | 31);
        writeBytes(bArr, i4, 6 - i4);
    }

    /**
     * Only the low 8 bits of i are written, as a single byte.
     */
    public void writeOptionalTag(int i, boolean z) throws IOException {
        if (z) {
            writeByte(i);
        }
    }

    public void writeMessage(RecordIcon recordIcon) throws IOException {
        recordIcon.encode(this, true);
    }

    /**
     * Guide item events are forwarded to the dialog's listener. Removal goes to onItemRemoved2 and
     * progress goes to onItemUpdated.
     */
    @Override
    public void onItemSelected(MediaItem mediaItem) {
        ((ChannelGuideView) this.target).model.listener.onItemSelected(mediaItem);
    }

    public void writeMessages(RecordIcon[] recordIconArr) throws IOException {
        for (RecordIcon recordIcon : recordIconArr) {
            recordIcon.encode(this, true);
        }
    }

    /**
     * Both queue methods pass offset 0, so the data must start at the head of the codec buffer.
     * The secure method also converts the crypto info to the framework type.
     */
    @Override
    public void queueSecureInputBuffer(int i, CryptoInfo cryptoInfo, long j, int i3) {
        ((MediaCodec) this.target).queueSecureInputBuffer(i, 0, cryptoInfo.getFrameworkCryptoInfo(), j, i3);
    }

    @Override
    public long getTimeUs(long j) {
        return 0L;
    }

    @Override
    public void setParameters(Bundle bundle) {
        ((MediaCodec) this.target).setParameters(bundle);
    }

    @Override
    public void queueInputBuffer(int i, int i3, long j, int i4) {
        ((MediaCodec) this.target).queueInputBuffer(i, 0, i3, j, i4);
    }

    /**
     * Times before 0 point at the single event at index 0. Times of 0 and later have no next
     * event, which is reported as -1.
     */
    @Override
    public int getNextEventTimeIndex(long j) {
        return j < 0 ? 0 : -1;
    }

    /**
     * Left empty, as are release, shutdown and start.
     */
    @Override
    public void flush() {
    }

    @Override
    public long getFirstAvailableSegmentNum(long j, long j3) {
        return 0L;
    }

    @Override
    public void onItemRemoved(MediaItem mediaItem) {
        ((ChannelGuideView) this.target).model.listener.onItemRemoved2(mediaItem);
    }

    @Override
    public boolean canHandle(byte[] bArr) {
        // Target must be an array of packet factories, and the result is true if any of them
        // accepts the bytes.
        for (PacketFactory packetReader : (PacketFactory[]) this.target) {
            if (packetReader.canHandle(bArr)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public long getDurationUs(long j, long j3) {
        // The single segment lasts the whole period, so the period duration j3 is returned.
        return j3;
    }

    @Override
    public void onProgressChanged(MediaItem mediaItem, Programme programme) {
        ((ChannelGuideView) this.target).model.listener.onItemUpdated(mediaItem, programme);
    }

    @Override
    public long getEventTime(int i) {
        // Only index 0 exists, and any other index fails the argument check.
        Assertions.checkArgument(i == 0);
        return 0L;
    }

    @Override
    public long getSegmentNum(long j, long j3) {
        return 0L;
    }

    @Override
    public void onStateChanged(MediaItem mediaItem, Programme programme) {
        ChannelGuideView channelGuideView = (ChannelGuideView) this.target;
        ChannelGuideDialog channelGuideDialog = channelGuideView.model;
        // State changes are ignored while the guide is refreshing.
        if (channelGuideView.refreshing) {
            return;
        }
        String str = mediaItem.id;
        channelGuideDialog.selectedChannelKey = str;
        // A channel with no row falls back to row 0.
        channelGuideView.selectedIndex = (Integer) channelGuideView.rowsByChannel.getOrDefault(str, 0);
        channelGuideView.clampScroll();
        channelGuideView.refreshRows();
        channelGuideView.updateInfoBar();
        channelGuideDialog.channelPreview.invalidate();
        channelGuideDialog.scheduleScrollSync();
    }

    @Override
    public void release() {
    }

    @Override
    public long getNextSegmentAvailableTimeUs(long j, long j3) {
        // This is Long.MIN_VALUE + 1, which media3 uses to mean an unset time.
        return -9223372036854775807L;
    }

    @Override
    public RangedUri getSegmentUrl(long j) {
        // Every segment number maps to the one target URI.
        return (RangedUri) this.target;
    }

    @Override
    public PacketData read(byte[] bArr) throws IOException, Buffer.BufferException {
        PacketFactory[] packetReaderArr = (PacketFactory[]) this.target;
        // The first factory in array order that accepts the bytes reads them. If none accepts
        // them, an IOException is thrown.
        for (PacketFactory packetReader : packetReaderArr) {
            if (packetReader.canHandle(bArr)) {
                return packetReader.read(bArr);
            }
        }
        throw new IOException("Unknown packet format received.");
    }

    @Override
    public boolean isExplicit() {
        return true;
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void start() {
    }

    @Override
    public void onDiagnosticReceived(int code, Object data) {
        // Only the compressed-profile code gets a name, and other codes are logged by number.
        Log.d("ProfileInstaller", code == ProfileInstaller.DIAGNOSTIC_PROFILE_IS_COMPRESSED ? "DIAGNOSTIC_PROFILE_IS_COMPRESSED" : "DIAGNOSTIC_" + code);
    }

    @Override
    public void onResultReceived(int i, Object obj) {
        String result;
        // Code 9 and any unlisted code map to an empty string.
        switch (i) {
            case 1:
                result = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                result = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                result = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                result = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                result = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                result = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                result = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                result = "RESULT_PARSE_EXCEPTION";
                break;
            case 9:
            default:
                result = "";
                break;
            case 10:
                result = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                result = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }
        // Codes 6 to 8 are logged as errors with obj as the Throwable, so obj must be a Throwable
        // or null for them. After logging, every code is set as the receiver's result code.
        if (i == 6 || i == 7 || i == 8) {
            Log.e("ProfileInstaller", result, (Throwable) obj);
        } else {
            Log.d("ProfileInstaller", result);
        }
        ((ProfileInstallReceiver) this.target).setResultCode(i);
    }

    @Override
    public List getCues(long j) {
        // Negative times give an empty list. Otherwise the target list itself is returned.
        return j >= 0 ? (List) this.target : Collections.EMPTY_LIST;
    }

    @Override
    public long getFirstSegmentNum() {
        return 0L;
    }

    @Override
    public void onRefresh() {
        ChannelGuideDialog channelGuideDialog = ((ChannelGuideView) this.target).model;
        int flags = ChannelGuideDialog.flags;
        channelGuideDialog.showGroupPanel();
    }

    @Override
    public void onContinueLoadingRequested(SequenceableLoader chunk) {
        // The cast requires a Period, but only the holder is passed on to its callback.
        Period period = (Period) chunk;
        MediaPeriodHolder mediaPeriodHolder = (MediaPeriodHolder) this.target;
        mediaPeriodHolder.callback.onContinueLoadingRequested(mediaPeriodHolder);
    }

    @Override
    public long getSegmentCount(long j) {
        return 1L;
    }

    /**
     * Leaves target null, so methods that call into it throw NullPointerException, and methods
     * that return it give null.
     */
    public PlayerAdapter(int i, boolean z3) {
        this.kind = i;
    }

    public PlayerAdapter(Resources resources) {
        this.kind = 23;
        // Fails fast with NullPointerException when resources is null. Instances built this way
        // serve the track-name methods.
        resources.getClass();
        this.target = resources;
    }

    public PlayerAdapter(int i) {
        this.kind = i;
        // Kind picks the target: 10 gives a HashMap, 18 a hash multimap with list values, 20 an
        // LruIndexMap and 22 a SparseArray. Any other kind gets a 10-byte ParsableByteArray, the
        // scratch buffer readId3Tag expects.
        switch (i) {
            case 10:
                this.target = new HashMap();
                break;
            case 18:
                this.target = MultimapBuilder.hashKeys().arrayListValues().build();
                break;
            case 20:
                this.target = new LruIndexMap(5, 1.0f, false, 0);
                break;
            case 22:
                this.target = new SparseArray();
                break;
            default:
                this.target = new ParsableByteArray(10);
                break;
        }
    }
}
