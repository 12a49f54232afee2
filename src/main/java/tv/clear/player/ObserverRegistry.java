/*
 * A plain holder of a closed flag, a pending flag and weakly keyed listeners.
 */
package tv.clear.player;

import java.util.WeakHashMap;

public final class ObserverRegistry
{
	public volatile boolean closed;

	public boolean pending;

	public final WeakHashMap listeners = new WeakHashMap<>();
}
