/*
 * Runs one of several UI or async actions chosen by kind, with its inputs carried in five untyped
 * slots. Each branch casts the slots back to the types it expects. Kind 0 chains a producer's
 * result to an apply listener, kind 1 toggles a follow preference, and kind 2 tunes the activity
 * to a chosen channel. Any other kind opens an hours picker for the update interval, and the slot
 * layout built by a constructor must match the branch that reads it.
 */
package app.dispatch;

import java.util.concurrent.atomic.AtomicBoolean;

import access.ChannelSorter;
import com.google.common.util.concurrent.MoreExecutors;
import tv.clear.player.EpgProgram;
import tv.clear.player.MainActivity;
import tv.clear.player.SettingsDialog;
import tv.clear.player.SportsGuideDialog;

// One runnable for several actions; kind selects which one runs.
public final class DialogActionTask implements Runnable {
    /**
     * Any value other than 0, 1 or 2 falls through to the default branch.
     */
    public final int kind;
    public final Object target, first, second, third, fourth;

    public DialogActionTask(androidx.activity.ComponentDialog dialog, Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        target = dialog;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
            {
                ChannelSorter sorter = (ChannelSorter) target;
                Producer producer = (Producer) first;
                AtomicBoolean cancelled = (AtomicBoolean) second;
                // For kind 0 the fourth slot holds the box and the third holds the completed flag,
                // matching the second constructor.
                Holder box = (Holder) fourth;
                AtomicBoolean completed = (AtomicBoolean) third;
                // The ApplyListener receives the sorter, both flags and the box, and is attached
                // to the producer's result with the direct executor.
                producer.run().addListener(new ApplyListener(sorter, cancelled, box, completed), MoreExecutors.directExecutor());
                return;
            }
            case 1:
            {
                // Toggle the follow flag, store its label, then close the dialog and refresh.
                SportsGuideDialog row = (SportsGuideDialog) target;
                String idKey = (String) first;
                String followKey = (String) second;
                EpgProgram program = (EpgProgram) third;
                // Element 0 of the array must hold the dialog by the time this runs, because it is
                // dismissed below.
                SettingsDialog dialog = ((SettingsDialog[]) fourth)[0];
                row.prefs.edit()
                        .putBoolean(idKey, !row.prefs.getBoolean(idKey, false))
                        .putString("follow_label:" + idKey, followKey + " · " + program.channelName)
                        .apply();
                dialog.dismiss();
                row.applyFilters();
                return;
            }
            case 2:
            {
                SportsGuideDialog row = (SportsGuideDialog) target;
                tv.clear.player.MediaItem ch = (tv.clear.player.MediaItem) first;
                EpgProgram program = (EpgProgram) second;
                boolean[] confirmed = (boolean[]) third;
                SettingsDialog dialog = ((SettingsDialog[]) fourth)[0];
                row.focusedChannel = ch.id;
                row.savePreferredChannel(program, ch);
                // The shared flag is set before both dialogs are dismissed and before the activity
                // switches to TV and tunes the channel.
                confirmed[0] = true;
                dialog.dismiss();
                row.dismiss();
                MainActivity activity = row.selectionListener.activity;
                activity.switchToTv();
                activity.tuneChannel(ch, true);
                return;
            }
            default:
            {
                tv.clear.player.UpdateOptionsDialog dialog = (tv.clear.player.UpdateOptionsDialog) target;
                tv.clear.player.MainActivity activity = (tv.clear.player.MainActivity) first;
                String hoursKey = (String) second;
                String minutesKey = (String) third;
                tv.clear.player.ReloadAction reload = (tv.clear.player.ReloadAction) fourth;
                // The current interval is read from the hours and minutes keys and seeds the
                // picker, whose maximum is 168.
                int current = tv.clear.player.AppUtils.readGuideHours(dialog.prefs, hoursKey, minutesKey);
                tv.clear.player.RetentionPickerDialog picker = new tv.clear.player.RetentionPickerDialog(activity, "Update interval (hours)",
                        "0 disables interval updates. Choose 1–168 hours for automatic updates while ViewGo is open.",
                        current, 168, "update_hours", new tv.clear.player.RetentionHoursConsumer(dialog, hoursKey, minutesKey, reload));
                picker.show();
                return;
            }
        }
    }

    /**
     * Builds a kind 0 task, putting completed in the third slot and box in the fourth so that case
     * 0's casts line up.
     */
    public DialogActionTask(ChannelSorter sorter, Producer producer, AtomicBoolean cancelled, Holder box, AtomicBoolean completed) {
        kind = 0;
        target = sorter;
        first = producer;
        second = cancelled;
        fourth = box;
        third = completed;
    }
}
