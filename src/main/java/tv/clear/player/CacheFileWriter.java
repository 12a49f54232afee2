/*
 * Writes to a working file through one FileOutputStream; commit either drops that file as too
 * small or renames it to its final name, and getPath reports where the data ended up. commit
 * closes the stream, so all writing must come before it.
 */
package tv.clear.player;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class CacheFileWriter implements WritableEntry {
	public final File file;
	public final File finalFile;
	public final File volumeDir;
	public final FileOutputStream stream;
	public String path;

	public CacheFileWriter(File cacheDir, boolean shared, File finalFile, File volumeDir) throws FileNotFoundException {
		this.file = cacheDir;
		this.finalFile = finalFile;
		this.volumeDir = volumeDir;
		// The boolean is FileOutputStream's append flag.
		this.stream = new FileOutputStream(cacheDir, shared);
		this.path = cacheDir.getAbsolutePath();
	}

	@Override
	public final void commit() throws IOException {
		FileOutputStream stream = this.stream;
		// Synced before closing so the length check and the rename see complete data.
		stream.getFD().sync();
		stream.close();
		// Files under 1880 bytes are discarded instead of being moved.
		if (file.length() < 1880L) {
			file.delete();
			this.path = "";
		} else if (file.renameTo(finalFile)) {
			this.path = finalFile.getAbsolutePath();
		}
	}

	@Override
	public final String getPath() {
		return this.path;
	}

	// True while the volume has more than 64 MiB of usable space.
	@Override
	public final boolean exists() {
		return volumeDir.getUsableSpace() > 67108864L;
	}

	@Override
	public final OutputStream openOutputStream() {
		return this.stream;
	}

	@Override
	public final long size() {
		// The working file's length before a successful rename, the final file's afterwards.
		return this.file.exists() ? file.length() : finalFile.length();
	}

	@Override
	public final void close() {
		try {
			this.stream.close();
		} catch (IOException e) {
		}
	}

}
