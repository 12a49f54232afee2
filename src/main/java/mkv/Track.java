/*
 * One Matroska track entry as MatroskaDemuxer's callbacks fill it in, with the output its samples
 * go to.
 */
package mkv;

import androidx.media3.extractor.TrackOutput;

public final class Track {
    public boolean isWebm, initialized, flagDefault, flagForced, hasContentEncryption, hasColorInfo;
    public String name, codecId, language;
    public int number, type, defaultSampleDurationNs, maxBlockAdditionId, blockAddIdType;
    public int width, height, bitsPerChannel, displayWidth, displayHeight, displayUnit, projectionType, stereoMode;
    public int colorSpace, colorTransfer, colorRange, maxContentLuminance, maxFrameAverageLuminance;
    public int channelCount, audioBitDepth, sampleRate;
    public float projectionPoseYaw, projectionPosePitch, projectionPoseRoll;
    public float primaryRChromaticityX, primaryRChromaticityY, primaryGChromaticityX, primaryGChromaticityY;
    public float primaryBChromaticityX, primaryBChromaticityY, whitePointChromaticityX, whitePointChromaticityY;
    public float maxMasteringLuminance, minMasteringLuminance;
    public long codecDelayNs, seekPreRollNs;
    public byte[] sampleStrippedBytes, codecPrivate, projectionData, dolbyVisionConfigBytes;
    /**
     * Stays null until set; commitSampleToOutput hands it unchanged with each sample's time,
     * flags, size and offset.
     */
    public TrackOutput.CryptoData cryptoData;
    /**
     * Must be set before a block's samples are written: writeSampleData calls sampleData on it in
     * a loop until all size bytes are taken, and commitSampleToOutput then reports that sample's
     * metadata to it.
     */
    public TrackOutput output;
}
