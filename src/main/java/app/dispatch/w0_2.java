/*
 * The legacy session stub SessionTask kind 0 runs on: its session g, the link m to the platform
 * session, the controller manager f, and K, which resolves a remote user to its controller.
 */
package app.dispatch;

import access.ChannelSorter;

public abstract class w0_2 {
    public BufferSizeHolder g;
    public Link m;
    public ChannelSorter f;

    public abstract Request K(o2.w_2 remoteUser);

    /** M holds the platform session, an o2.p_2. */
    public static class Link {
        public Object M;
    }
}
