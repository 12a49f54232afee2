/*
 * The task that asks for guide data for the channels a picker shows; owner is the dialog that
 * started it, where TaskRunner's task 8 applies the loaded guide.
 */
package tasks;

public final class ChannelMatchTask {
    public Object owner;
}
