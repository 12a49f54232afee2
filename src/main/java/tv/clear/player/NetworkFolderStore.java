/*
 * Opens one SMB share for a network folder and serves file operations on it. The constructor
 * builds the client, session, tree connection and disk share in that order, each from the one
 * before, and any failure closes whatever was opened and becomes one IOException. All later
 * methods work through the diskShare field, resolve names with folder.path, and wrap their
 * failures in IOException with a user-facing message. getTotalSize caches its answer in two public
 * fields, and close releases the four handles in reverse order of opening.
 */
package tv.clear.player;

import java.io.IOException;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

/**
 * One SMB connection to a network folder. It connects, logs in, opens the share, and offers
 * directory creation, a free-space lookup and file open, delete and size queries.
 */
public final class NetworkFolderStore implements AutoCloseable {

    public final NetworkFolder           folder;
    public final SMBClient               client;
    public final Connection session;
    public final Session        treeConnection;
    public final DiskShare              diskShare;

    public NetworkFolderStore(NetworkFolder folder) throws IOException {

        this.folder = folder;

        try {
            // Eight-second read, write and transact timeouts, plus a ten-second socket timeout.
            client = new SMBClient(SmbConfig.builder().withTimeout(8L, TimeUnit.SECONDS)
                    .withSoTimeout(10000, TimeUnit.MILLISECONDS).build());

            session = client.connect(folder.host, folder.port);
            treeConnection = session.authenticate(credentials());
            diskShare = (DiskShare) treeConnection.connectShare(folder.share);

        } catch (Exception error) {

            // Fields not yet assigned when the failure happened are still null here, which is why
            // close() null-checks each handle; the original exception is not attached to the
            // IOException that follows.
            close();

            throw new IOException("Network folder unavailable. Check the address, login and share permissions.");
        }
    }

    /** Guest login when no user name is set, else the folder's user, password and domain. */
    private AuthenticationContext credentials() { return folder.username.isEmpty() ? new AuthenticationContext("Guest", new char[0], null) : new AuthenticationContext(folder.username, folder.password.toCharArray(), folder.domain); }

    /** Creates the configured directory. It expects the share itself to exist. */
    public final void createDirectories() throws IOException {
        DiskShare share = diskShare;
        try {
            String built = "";
            // Splitting on a single backslash and growing built one segment at a time visits every
            // level, so "a\b\c" gives a, then a\b, then a\b\c. Empty segments from leading,
            // trailing or doubled separators are skipped, and an empty directory does nothing.
            for (String segment : folder.directory.split("\\\\"))
                if (!segment.isEmpty()) {
                    built = built.isEmpty() ? segment : built + "\\" + segment;
                    // Only a level for which this check returns false is created.
                    if (!share.folderExists(built)) share.mkdir(built);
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
    public final long getTotalSize() {
        long now = System.nanoTime();
        // A sizeCheckedAt of 0 means no successful read yet. For example, a read at time T is
        // reused by every call until T+5s, and a call at T+6s queries the share again.
        if (sizeCheckedAt != 0L && now - sizeCheckedAt < FREESPACE_CACHE_NANOS) return totalSize;

        try {
            long availableBytes = diskShare.getShareInformation().getCallerFreeSpace();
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
    public final File openFile(final String name, final boolean writable, final boolean create) throws IOException {
        try {
            DiskShare share = diskShare;
            String path = folder.path(name);
            // Writable handles also get DELETE access, while read-only ones get only GENERIC_READ.
            // The returned handle is not closed here, so the caller keeps it.
            EnumSet<AccessMask> access = writable
                            ? EnumSet.of(AccessMask.GENERIC_READ, AccessMask.GENERIC_WRITE, AccessMask.DELETE)
                            : EnumSet.of(AccessMask.GENERIC_READ);

            return share.openFile(path, access, EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
                    EnumSet.allOf(SMB2ShareAccess.class),
                    create ? SMB2CreateDisposition.FILE_CREATE : SMB2CreateDisposition.FILE_OPEN,
                    EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));

        } catch (Exception error) {
            throw new IOException(writable ? "Could not open the network recording file" : "Network recording is unavailable");
        }
    }

    public final void deleteFile(final String name) throws IOException {
        DiskShare share = diskShare;
        try {
            String path = folder.path(name);

            // The removal runs only when this check returns true, so a name that fails the check
            // returns without error instead of throwing.
            boolean exists = share.fileExists(path);
            if (exists) { share.rm(folder.path(name)); }
        } catch (Exception error) { throw new IOException("Could not delete the network recording"); }
    }

    public final long getFileSize(String name) throws IOException {
        try {
            // getFileInformation opens an attribute-reading handle and closes it once the size is
            // read.
            return diskShare.getFileInformation(folder.path(name)).getStandardInformation().getEndOfFile();
        } catch (Exception error) { throw new IOException("Network recording is unavailable"); }
    }

    @Override
    public final void close() {
        {
            // Handles close in reverse order of opening, share first and client last. Each failure
            // is swallowed so the remaining handles are still closed.
            DiskShare disk = diskShare;
            if (disk != null) try { disk.close(); } catch (Exception ignored) {}
        }
        {
            Session tree = treeConnection;
            if (tree != null) try { tree.logoff(); } catch (Exception ignored) {}
        }
        {
            Connection connectionSession = session;
            if (connectionSession != null) try { connectionSession.close(); } catch (Exception ignored) {}
        }
        {
            SMBClient active = client;
            if (active != null) try { active.close(); } catch (Exception ignored) {}
        }
    }

}
