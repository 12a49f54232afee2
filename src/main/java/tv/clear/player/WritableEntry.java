/*
 * Describes a writable target with a path, existence and size checks, an output stream, and a
 * commit that can fail with IOException.
 */
package tv.clear.player;

import java.io.IOException;
import java.io.OutputStream;

public interface WritableEntry extends AutoCloseable {
    String getPath();

    boolean exists();

    long size();

    OutputStream openOutputStream();

    void commit() throws IOException;

    void close();

}
