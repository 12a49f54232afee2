/*
 * Kind 0 closes the activity's voice search listener, if there is one, and clears the field; any
 * other kind opens the recording settings through AppUtils.
 */
package tv.clear.player;

public final class CloseTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public CloseTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) { case 0: MainActivity host = activity;
        VoiceSearchListener voiceListener = host.voiceSearch;
        if (voiceListener != null) {
            voiceListener.close();

            // Cleared after closing, so a second run with kind 0 does nothing.
            host.voiceSearch = null;
        }
        break;
        default:
            MainActivity rootActivity = activity;
            AppUtils.showRecordingSettings(rootActivity);
    } }
}
