/*
 * State of a Matroska demuxer as EntitlementVerifier's element callbacks read and write it. Media3's
 * MatroskaExtractor keeps this state private, so it is carried here with the few steps the callbacks
 * call: scratch reads, timecode scaling, the track and cue checks, and handing sample bytes and
 * their metadata to the track's output. Sample bytes go to the output as read; header stripping,
 * encryption signalling and NAL rewriting are not done here.
 */
package mkv;

import android.util.SparseArray;

import androidx.media3.common.C;
import androidx.media3.common.ParserException;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;

import java.io.IOException;

public final class MatroskaDemuxer {
    public final VarintReader varintReader = new VarintReader();
    public final SparseArray<Track> tracks = new SparseArray<>();
    public final ParsableByteArray scratch = new ParsableByteArray(4);
    public final ParsableByteArray seekIdBytes = new ParsableByteArray(4);
    public final ParsableByteArray supplementalData = new ParsableByteArray();
    public ExtractorOutput extractorOutput;
    public Track currentTrack;
    public boolean isWebm, sentSeekMap, seekForCuesEnabled = true, pendingSeekToCues, cuesSeen, blockHasReferenceBlock;
    public long segmentContentPosition = -1L, segmentContentSize = -1L, timecodeScale = C.TIME_UNSET, durationUs = C.TIME_UNSET;
    public long cuesContentPosition = -1L, clusterTimecodeUs = C.TIME_UNSET, blockTimeUs, blockDurationUs, discardPadding;
    public long cueTimeUs = C.TIME_UNSET, cueClusterPosition = -1L, cueRelativePosition = -1L, seekEntryPosition = -1L;
    public int seekEntryId = -1, cueTrack = -1, blockState, blockTrackNumber, blockTrackNumberLength;
    public int blockSampleCount, blockSampleIndex, blockFlags, blockAdditionalId;
    public int[] blockSampleSizes;

    public void assertInTrackEntry(int id) throws ParserException {
        if (currentTrack == null) {
            throw ParserException.createForMalformedContainer("Element " + id + " must be in a TrackEntry", null);
        }
    }

    public void assertInCues(int id) throws ParserException {
        if (!cuesSeen) {
            throw ParserException.createForMalformedContainer("Element " + id + " must be in a Cues", null);
        }
    }

    public long scaleTimecodeToUs(long timecode) throws ParserException {
        if (timecodeScale == C.TIME_UNSET) {
            throw ParserException.createForMalformedContainer("Can't scale timecode prior to timecodeScale being set.", null);
        }
        return Util.scaleLargeTimestamp(timecode, timecodeScale, 1000L);
    }

    /** Reads into scratch until it holds requiredLength bytes. */
    public void readScratch(ExtractorInput input, int requiredLength) throws IOException {
        if (scratch.limit() >= requiredLength) return;
        if (scratch.capacity() < requiredLength) {
            scratch.ensureCapacity(Math.max(scratch.capacity() * 2, requiredLength));
        }
        input.readFully(scratch.getData(), scratch.limit(), requiredLength - scratch.limit());
        scratch.setLimit(requiredLength);
    }

    /** Writes size bytes of the input to the track's output and returns the sample size. */
    public int writeSampleData(ExtractorInput input, Track track, int size, boolean isBlockGroup) throws IOException {
        int written = 0;
        while (written < size) {
            written += track.output.sampleData(input, size - written, false);
        }
        return size;
    }

    public void commitSampleToOutput(Track track, long timeUs, int flags, int size, int offset) {
        track.output.sampleMetadata(timeUs, flags, size, offset, track.cryptoData);
    }
}
