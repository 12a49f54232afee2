/*
 * The resources ScopedResources closes together; register adds to it.
 */
package closeable;

import java.util.concurrent.CopyOnWriteArrayList;

public class CloseableList extends CopyOnWriteArrayList<AutoCloseable> {
}
