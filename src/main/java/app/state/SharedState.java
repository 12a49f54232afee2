/*
 * Licensing state shared by every LicenseChecker of the process (RecordingTimeGuard.SHARED_STATE).
 */
package app.state;

public final class SharedState {
    /**
     * elapsedRealtime in ms before which postRequest sends nothing and fails with code 17; raised
     * by a 429 reply, never lowered. 0 means no block.
     */
    public long blockedUntil;
}
