/*
 * Wraps RecordingService.runRecording as a Runnable that holds the service and an id. Mode 0 first
 * sets the static active id and clears the service's pending id and stop flag. Any other mode only
 * runs the recording.
 */
package tv.clear.player;

public final class RecordingTask implements Runnable {
    public final int mode;
    public final RecordingService service;
    public final String path;

    public RecordingTask(RecordingService host, String path, int mode) {
        this.mode = mode; this.service = host; this.path = path;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                RecordingService service = this.service;
                String programmeKey = path;
                // This is a static field, so the active id is shared by every RecordingService
                // instance.
                RecordingService.activeRecordingId = programmeKey;
                service.pendingRecordingId = "";
                service.stopRequested = false;
                service.runRecording(programmeKey);
                break;
            default:
                RecordingService service2 = this.service;
                String recordingId = path;
                service2.runRecording(recordingId);
                break;
        }

    }


}
