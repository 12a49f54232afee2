/*
 * Sports guide actions picked by kind, with their inputs in untyped slots. Kind 4 saves a settings
 * number field: its number, kept within 0 and the maximum, goes to the action and the sheet
 * closes; an empty or non-number field saves nothing and the sheet stays. Kind 5 applies a date
 * choice from the Choose date menu: the chosen index selects the browse date mode, the menu
 * closes and the guide filters again. Kind 6 runs on filterExecutor and ranks the channels for a
 * chosen event, with the active index when there is one; kind 7 then shows them on the UI thread,
 * unless a newer choice (a larger requestCounter) or disposal came first.
 */
package app.dispatch;

import android.widget.EditText;

import java.util.List;
import java.util.function.IntConsumer;

import tv.clear.player.EpgProgram;
import tv.clear.player.MediaIndex;
import tv.clear.player.SettingsDialog;
import tv.clear.player.SettingsSheet;
import tv.clear.player.SportsGuideDialog;
import tv.clear.player.TeamNameMatcher;

public final class SaveEditorAction implements Runnable {
    public final int kind;
    public final Object target, first, second, third;

    public SaveEditorAction(Object target, Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void run() {
        if (kind == 4) {
            try {
                ((IntConsumer) second).accept(Math.max(0, Math.min((Integer) first,
                        Integer.parseInt(((EditText) target).getText().toString()))));
            } catch (NumberFormatException e) {
                return;
            }
            ((SettingsSheet) third).dismiss();
            return;
        }
        SportsGuideDialog dialog = (SportsGuideDialog) target;
        switch (kind) {
            case 5: {
                int[] modes = (int[]) first;
                int index = (Integer) second;
                ((SettingsDialog[]) third)[0].dismiss();
                dialog.browseDate = modes[index];
                dialog.applyFilters();
                return;
            }
            case 6: {
                int requestId = (Integer) first;
                EpgProgram programme = (EpgProgram) second;
                MediaIndex loader = (MediaIndex) third;
                if (dialog.disposed) return;
                List ranked = loader == null
                        ? TeamNameMatcher.rankCandidates(programme, dialog.playlistChannels)
                        : loader.search(programme);
                dialog.uiHandler.post(new SaveEditorAction(dialog, requestId, programme, ranked, 7));
                return;
            }
            default: {
                int requestId = (Integer) first;
                if (dialog.disposed || requestId != dialog.requestCounter) return;
                dialog.showChannelMenu((EpgProgram) second, (List) third);
                return;
            }
        }
    }
}
