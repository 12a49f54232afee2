/*
 * String joins that the recording and catch-up paths call, and the Pro licence checks on status
 * codes and feature numbers.
 */
package a8;

import androidx.media3.common.Format;
import androidx.media3.extractor.TrackOutput;

public final class b_2 {

    /**
     * True only for the statuses that count as activated: 2 (entitlement verified and inside its
     * renewal window) and 3 (past renewal but before expiry). Every other status, including 4 (an
     * expired or unverifiable entitlement) and the failure codes, is not activated.
     */
    public static boolean a(int status) {
        return status == 2 || status == 3;
    }

    /**
     * True for a known feature number, 1 to 17; hasProAccess denies any other number.
     */
    public static boolean b(int feature) {
        return feature >= 1 && feature <= 17;
    }

    /**
     * True for the Pro features, 9 to 17 (playlists, playlist organisation, guide tuning, the
     * longer guide, recording, catch-up, multiview and the Sports Guide's following); these need a
     * verified entitlement.
     */
    public static boolean c(int feature) {
        return feature >= 9 && feature <= 17;
    }

    public static String h(String first, String second) {
        return first + second;
    }

    public static String k(StringBuilder builder, String middle, String last) {
        return builder.append(middle).append(last).toString();
    }

    /** Hands the built format to the track output; the caption set-up calls it. */
    public static void p(Format.Builder builder, TrackOutput output) {
        output.format(builder.build());
    }
}
