/*
 * Holds the resources of one session: credentials, a config dispatcher, a random session id and a
 * list of closeables. Every registered listener runs each time a closeable is added.
 */
package app.player.adapter;

import construct.Options;

import config.ConfigSource;

import dispatch.Dispatcher;

import closeable.CloseableList;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ScopedResources {
    public static final Options DEFAULT_OPTIONS = new Options(1);
    public final CloseableList closeables;
    public final UUID sessionId = UUID.randomUUID();
    public final XtreamCredentials credentials;
    public final Dispatcher config;
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList<>();

    public ScopedResources(XtreamCredentials xtreamCredentials, ConfigSource configSource, CloseableList closeableList) {
        this.credentials = xtreamCredentials;
        this.config = (Dispatcher) configSource;
        this.closeables = closeableList;
    }

    /**
     * Adds the closeable before notifying. Listeners run on a snapshot, so any listener added
     * meanwhile waits for the next call.
     */
    public final void register(AutoCloseable autoCloseable) {
        this.closeables.add(autoCloseable);
        for (Runnable runnable : (Runnable[]) this.listeners.toArray(new Runnable[0])) {
            runnable.run();
        }
    }
}
