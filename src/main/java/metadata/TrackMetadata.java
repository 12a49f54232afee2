/*
 * The metadata list that TaskRunner's task 6 reads from Keys.
 */
package metadata;

public final class TrackMetadata {
}
