/*
 * Shared keys of the session link: the empty metadata that TaskRunner's task 6 reads.
 */
package metadata;

public final class Keys {
    public static final TrackMetadata metadata = new TrackMetadata();

    private Keys() {
    }
}
