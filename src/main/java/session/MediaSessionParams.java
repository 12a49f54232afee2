/*
 * Parameters of the session link that TaskRunner's task 6 builds, made by kind.
 */
package session;

public final class MediaSessionParams {
    public MediaSessionParams(int kind) {
    }
}
