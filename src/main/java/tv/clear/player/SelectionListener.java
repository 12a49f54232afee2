/*
 * Index callbacks for SportsGuideDialog, with kind picking the handler. Picking a new sport or
 * league saves it to SharedPreferences and reschedules deferredRunnable on uiHandler for 90 ms
 * later, so quick changes collapse into one run. Kinds 1 and 4 flush a pending render with false
 * and true. Kind 2 hands the chosen row, the active loader and a fresh request number to
 * filterExecutor.
 */
package tv.clear.player;

import android.content.SharedPreferences;
import android.os.Handler;

import app.dispatch.SaveEditorAction;

public final class SelectionListener implements IndexListener {
    public final int kind;
    public final SportsGuideDialog owner;

    public SelectionListener(SportsGuideDialog owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onIndexChanged(int position) {
        switch (kind) {
            case 0:
                SportsGuideDialog a0 = owner;
                String league = a0.competitionColumn.items.get(position);
                // Choosing the league that is already selected does nothing. Each league is saved
                // under a key for its sport, for example selected_league:Tennis.
                if (!league.equals(a0.selectedLeague)) {
                    a0.selectedLeague = league;
                    a0.prefs.edit().putString("selected_league:" + a0.selectedSport, a0.selectedLeague).apply();
                    a0.deferredOpen = true;
                    a0.rowsDirty = a0.rowsDirty;
                    Handler uiHandler0 = a0.uiHandler;
                    SportsGuideTask deferredRunnable0 = a0.deferredRunnable;
                    // Removing before posting drops any earlier pending run, so only the last
                    // change within 90 ms starts it.
                    uiHandler0.removeCallbacks(deferredRunnable0);
                    uiHandler0.postDelayed(deferredRunnable0, 90L);
                    break;
                }
                break;
            case 1:
                owner.flushPendingRender(false);
                break;
            case 2:
                SportsGuideDialog a2 = owner;
                // Out-of-range positions are ignored. requestCounter is raised before use, so a
                // counter at 4 sends request 5.
                if (position >= 0 && position < a2.visibleRows.size()) {
                    EpgProgram programme2 = a2.visibleRows.get(position);
                    MediaIndex loader2 = a2.activeLoader;
                    int requestId2 = ++a2.requestCounter;
                    a2.filterExecutor.execute(new SaveEditorAction(a2, requestId2, programme2, loader2, 6));
                    break;
                }
                break;
            case 3:
                SportsGuideDialog a3 = owner;
                SharedPreferences prefs3 = a3.prefs;
                String sport = a3.sportColumn.items.get(position);
                if (!sport.equals(a3.selectedSport)) {
                    a3.selectedSport = sport;
                    // A new sport restores its saved league, or an empty one. For Soccer with
                    // nothing saved, the league stored under selected_league:Football is used
                    // instead.
                    a3.selectedLeague = prefs3.getString("selected_league:" + a3.selectedSport, a3.selectedSport.equals("Soccer") ? prefs3.getString("selected_league:Football", "") : "");
                    prefs3.edit().putString("selected_sport", a3.selectedSport).apply();
                    a3.deferredOpen = true;
                    // A sport change always marks the rows dirty before the deferred run.
                    a3.rowsDirty = true;
                    Handler uiHandler3 = a3.uiHandler;
                    SportsGuideTask deferredRunnable3 = a3.deferredRunnable;
                    uiHandler3.removeCallbacks(deferredRunnable3);
                    uiHandler3.postDelayed(deferredRunnable3, 90L);
                    break;
                }
                break;
            default:
                owner.flushPendingRender(true);
                break;
        }
    }
}
