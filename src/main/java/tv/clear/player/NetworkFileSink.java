/*
 * Writes a recording to a network folder through a part file, partPath, built from the relative
 * path and ".ts.part". The constructor opens a session, creates the directories and opens the part
 * file, either fresh or for appending. commit then either drops a part that is too short or
 * flushes it and gives it the name without ".part". close releases the handle and the session and
 * is still needed after commit, because commit never closes the handle on success.
 */
package tv.clear.player;

import java.io.IOException;
import java.io.OutputStream;

import com.hierynomus.smbj.share.File;

public final class NetworkFileSink implements WritableEntry
{
    public final NetworkFolder folder;
    public final String partPath;
    public NetworkFolderStore session;
    public File handle;
    public long bytesWritten;
    public String displayPath;

    public NetworkFileSink(NetworkFolder folder, String relativePath, boolean append)
            throws IOException
    {
        this.folder = folder;
        partPath = a8.b_2.h(relativePath, ".ts.part");
        session = new NetworkFolderStore(folder);
        try
        {
            session.createDirectories();
            if (append)
            {
                // When appending, an existing part file is preferred. If it cannot be opened, the
                // finished ".ts" file is opened instead and given the part path, using the same
                // call that commit uses to drop ".part".
                try
                {
                    handle = session.openFile(partPath, true, false);
                }
                catch (IOException partMissing)
                {
                    handle = session.openFile(relativePath + ".ts", true, false);
                    handle.rename(folder.path(partPath));
                }
                // bytesWritten starts from the part file's current size, so size() includes the
                // data written earlier.
                bytesWritten = session.getFileSize(partPath);
            }
            else
                handle = session.openFile(partPath, true, true);
            displayPath = "smb:" + folder.id + ":" + partPath;
        }
        catch (Exception e)
        {
            // Any failure closes whatever was already opened before the exception is rethrown.
            close();
            throw e;
        }
    }

    @Override
    public OutputStream openOutputStream()
    {
        return new RecordingOutputStream(this);
    }

    @Override
    public boolean exists()
    {
        // True only when the session reports a total size over 67,108,864 bytes (64 MiB); the part
        // file itself is not checked.
        return session.getTotalSize() > 67108864L;
    }

    @Override
    public long size()
    {
        return bytesWritten;
    }

    @Override
    public String getPath()
    {
        return displayPath;
    }

    @Override
    public void commit() throws IOException
    {
        try
        {
            // Under 1880 bytes the part file is deleted and displayPath becomes "", so getPath
            // then returns an empty string.
            if (bytesWritten < 1880L)
            {
                // Too little was written to keep; drop the part file.
                handle.close();
                session.deleteFile(partPath);
                displayPath = "";
                return;
            }
            // Flush the open part file, then give it the name without ".part".
            handle.flush();
            handle.rename(folder.path(partPath.substring(0, partPath.length() - 5)));
            // Cutting five characters removes ".part": "smb:3:rec/a.ts.part" becomes
            // "smb:3:rec/a.ts".
            displayPath = displayPath.substring(0, displayPath.length() - 5);
        }
        catch (Exception renameFailed)
        {
            // Any failure while deleting, flushing or renaming ends as this IOException.
            throw new IOException("Network file was saved incompletely; reconnect the folder to recover it");
        }
    }

    @Override
    public void close()
    {
        // Failures from the handle are swallowed, including a handle that was never opened, so the
        // session is still closed.
        try { handle.close(); } catch (Exception ignored) {}
        session.close();
    }
}
