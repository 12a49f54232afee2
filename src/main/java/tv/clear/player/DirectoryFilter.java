/*
 * File filter that accepts a path only when it is a directory.
 */
package tv.clear.player;

import java.io.File;
import java.io.FileFilter;

public final class DirectoryFilter implements FileFilter {
    @Override
    public final boolean accept(File f) {
        return f.isDirectory();
    }
}
