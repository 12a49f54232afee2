/*
 * Opens one SMB share for a network folder and serves file operations on it. The constructor
 * builds the client, session, tree connection and disk share in that order, each from the one
 * before, and any failure closes whatever was opened and becomes one IOException. All later
 * methods work through the diskShare field, resolve names with folder.path, and wrap their
 * failures in IOException with a user-facing message. freeBytes caches its answer in two public
 * fields, and close releases the four handles in reverse order of opening.
 */
package tv.clear.player;

import java.io.IOException;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

/**
 * One SMB connection to a network folder. It connects, logs in, opens the share, and offers
 * directory creation, a free-space lookup and file open, delete and size queries.
 */
public final class NetworkFolderStore implements AutoCloseable {

    public final NetworkFolder           folder;
    public final z4.a_2               client;
    public final c5.b_2 session;
    public final i5.b_2        treeConnection;
    public final j5.f_2              diskShare;

    public NetworkFolderStore(NetworkFolder folder) throws IOException {

        this.folder = folder;

        try {
            // Eight-second timeouts on the client config, plus a ten-second one set through the builder.
            s2.g1_2 builder = z4.b_2.a();
            TimeUnit unit = TimeUnit.SECONDS;
            z4.b_2 config = (z4.b_2) builder.M;
            config.i = unit.toMillis(8L);
            config.k = unit.toMillis(8L);
            config.n = unit.toMillis(8L);
            builder.s(10000, TimeUnit.MILLISECONDS);
            client = new z4.a_2(builder.e());

            session = client.a(folder.host, folder.port);
            treeConnection = session.q1(credentials());
            diskShare = (j5.f_2) treeConnection.a(folder.share);

        } catch (Exception error) {

            // Fields not yet assigned when the failure happened are still null here, which is why
            // close() null-checks each handle; the original exception is not attached to the
            // IOException that follows.
            close();

            throw new IOException("Network folder unavailable. Check the address, login and share permissions.");
        }
    }

    /** Guest login when no user name is set, else the folder's user, password and domain. */
    private a5.a_2 credentials() { return folder.username.isEmpty() ? new a5.a_2("Guest", new char[0], null) : new a5.a_2(folder.username, folder.password.toCharArray(), folder.domain); }

    /** Creates the configured directory. It expects the share itself to exist. */
    public final void ensureDirectory() throws IOException {
        j5.f_2 share = diskShare;
        try {
            String built = "";
            // Splitting on a single backslash and growing built one segment at a time visits every
            // level, so "a\b\c" gives a, then a\b, then a\b\c. Empty segments from leading,
            // trailing or doubled separators are skipped, and an empty directory does nothing.
            for (String segment : folder.directory.split("\\\\"))
                if (!segment.isEmpty()) {
                    built = built.isEmpty() ? segment : built + "\\" + segment;
                    String path = built;

                    h4.d_2 directoryOption = h4.d_2.FILE_DIRECTORY_FILE;
                    // Only a level for which this check returns false is created, and the returned
                    // handle is closed at once because only the directory itself is wanted.
                    if (!share.e(path, EnumSet.of(directoryOption), j5.f_2.d0)) {
                        share.h(path, EnumSet.of(b4.a_2.FILE_LIST_DIRECTORY, b4.a_2.FILE_ADD_SUBDIRECTORY),
                                EnumSet.of(d4.a_2.FILE_ATTRIBUTE_DIRECTORY), h4.u_2.P, 3, EnumSet.of(directoryOption)).close();
                    }
                }
        } catch (Exception error) { throw new IOException("The network folder cannot be created or written"); }
    }

    /**
     * Available bytes on the share, cached for five seconds. Returns {@code Long.MAX_VALUE}
     * when the share information cannot be read.
     */
    private static final long FREESPACE_CACHE_NANOS = 5_000_000_000L; // 5 seconds
    public               long totalSize     = Long.MAX_VALUE;
    public               long   sizeCheckedAt;
    public final long freeBytes() {
        long now = System.nanoTime();
        // A sizeCheckedAt of 0 means no successful read yet. For example, a read at time T is
        // reused by every call until T+5s, and a call at T+6s queries the share again.
        if (sizeCheckedAt != 0L && now - sizeCheckedAt < FREESPACE_CACHE_NANOS) return totalSize;

        try {
            f4.g0_2 info = diskShare.f();
            long availableBytes = info.a * info.b * info.c;
            // Only a successful read updates the cache. A failure leaves both fields as they were,
            // so the next call retries instead of caching Long.MAX_VALUE.
            totalSize = availableBytes;
            sizeCheckedAt = now;
            return availableBytes;

        } catch (Exception error) {
            // Unknown, so report no limit.
            return Long.MAX_VALUE;
        }
    }

    /**
     * Opens a file in the configured directory for reading, or for reading, writing and
     * deleting when writable; create selects the disposition that may create the file.
     */
    public final j5.g_2 open(final String name, final boolean writable, final boolean create) throws IOException {
        try {
            j5.f_2 share = diskShare;
            String path = folder.path(name);
            // Writable handles also get DELETE access, while read-only ones get only GENERIC_READ.
            // The returned handle is not closed here, so the caller keeps it.
            EnumSet<b4.a_2> access = writable
                            ? EnumSet.of(b4.a_2.GENERIC_READ, b4.a_2.GENERIC_WRITE, b4.a_2.DELETE)
                            : EnumSet.of(b4.a_2.GENERIC_READ);

            return share.i(path, access, EnumSet.of(d4.a_2.FILE_ATTRIBUTE_NORMAL),
                    EnumSet.allOf(h4.u_2.class), create ? 3 : 2,
                    EnumSet.of(h4.d_2.FILE_NON_DIRECTORY_FILE));

        } catch (Exception error) {
            throw new IOException(writable ? "Could not open the network recording file" : "Network recording is unavailable");
        }
    }

    public final void delete(final String name) throws IOException {
        j5.f_2 share = diskShare;
        try {
            String path = folder.path(name);

            // The removal runs only when this check returns true, so a name that fails the check
            // returns without error instead of throwing.
            boolean exists = share.e(path, EnumSet.of(h4.d_2.FILE_NON_DIRECTORY_FILE), j5.f_2.c0);
            if (exists) { share.j(folder.path(name)); }
        } catch (Exception error) { throw new IOException("Could not delete the network recording"); }
    }

    public final long length(String name) throws IOException {
        try {
            j5.f_2 diskShare = this.diskShare;
            String path = folder.path(name);
            EnumSet<b4.a_2> desiredAccess = EnumSet.of(b4.a_2.FILE_READ_ATTRIBUTES, b4.a_2.FILE_READ_EA);
            int disposition = 2;

            // The handle has attribute-reading access only, and try-with-resources closes it as
            // soon as the size is read, on success and on failure.
            try (j5.c_2 file = diskShare.g(path, desiredAccess, null, h4.u_2.P, disposition, null)) {
                f4.c_2 information = (f4.c_2) file.a();
                long size = information.a.a;

                return size;
            }
        } catch (Exception error) { throw new IOException("Network recording is unavailable"); }
    }

    @Override
    public final void close() {
        {
            // Handles close in reverse order of opening, share first and client last. Each failure
            // is swallowed so the remaining handles are still closed.
            j5.j_2 disk = diskShare;
            if (disk != null) try { disk.close(); } catch (Exception ignored) {}
        }
        {
            i5.b_2 tree = treeConnection;
            if (tree != null) try { tree.e(); } catch (Exception ignored) {}
        }
        {
            c5.b_2 connectionSession = session;
            if (connectionSession != null) try { connectionSession.close(); } catch (Exception ignored) {}
        }
        {
            z4.a_2 active = client;
            if (active != null) try { active.close(); } catch (Exception ignored) {}
        }
    }

}
