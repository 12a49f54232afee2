/*
 * One listener of a copy-on-write listener set, as l_2 kind 1 notifies it: released entries are
 * skipped, flags collects the event flags it was sent, and notified marks that it was sent an
 * event since its flags were last read.
 */
package events;

import androidx.media3.common.FlagSet;

public final class ListenerEntry {
    public Object listener;
    public final FlagSet.Builder flags = new FlagSet.Builder();
    public boolean notified;
    public boolean released;
}
