/*
 * Reports whether a recording should stop: true once the service has a shutdown or stop request,
 * or once the wall clock in epoch milliseconds reaches the recording's endTime.
 */
package tv.clear.player;

import java.util.function.BooleanSupplier;

public final class RecordingStopCondition implements BooleanSupplier {
    public final RecordingService service;
    public final MediaItem2 recording;

    public RecordingStopCondition(RecordingService service, MediaItem2 recording) {
        this.service = service;
        this.recording = recording;
    }

    @Override
    public final boolean getAsBoolean() {
        return service.shutdownRequested || service.stopRequested || System.currentTimeMillis() >= recording.endTime;
    }
}
