/*
 * One entry of a recording's menu in RecordingsDialog: it closes the menu held in holder[0] and
 * then runs the matching RecordingTask2 action. Kind 0 watches, 1 watches from the start, 2 stops
 * or cancels, and any other kind asks to delete the recording.
 */
package tv.clear.player;

public final class RecordingMenuAction implements Runnable {
    public final RecordingsDialog owner;
    public final SettingsDialog[] holder;
    public final MediaItem2 item;
    public final int kind;

    public RecordingMenuAction(RecordingsDialog owner, SettingsDialog[] holder, MediaItem2 item, int kind) {
        this.owner = owner;
        this.holder = holder;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public final void run() {
        holder[0].dismiss();
        // RecordingTask2 action 4 is the delete prompt.
        new RecordingTask2(owner, item, kind > 2 ? 4 : kind).run();
    }
}
