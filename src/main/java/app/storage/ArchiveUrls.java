/*
 * Storage helper built over an application context; the kind given to the constructor picks the
 * job. Kind 0 is the licensing store, whose context supplies the boot_count setting that
 * RecordingTimeGuard and LicenseChecker compare with the stored entitlement.
 */
package app.storage;

import android.content.Context;

public final class ArchiveUrls {
    public final Context context;
    public final int kind;

    public ArchiveUrls(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }
}
