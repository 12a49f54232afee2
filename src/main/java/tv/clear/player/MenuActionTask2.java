/*
 * Runs one entry of the sports guide menu, chosen by kind. Almost every kind closes the menu in
 * dialogs[0] first. It then changes the guide's filter fields and calls applyFilters, or opens a
 * follow-up dialog: the filter menu, a search panel or a date picker. The last kind reloads the
 * data.
 */
package tv.clear.player;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.activity.ComponentDialog;
import app.dispatch.SaveEditorAction;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Runs the date, search, filter and reload actions of the sports guide menu.
 */
public final class MenuActionTask2 implements Runnable {
  /**
   * Guide controlled by the selected menu action.
   */
  public final SportsGuideDialog owner;
  /**
   * Selects the operation to run.
   */
  public final int kind;
  /**
   * Holder of the menu dialog that is dismissed before the action runs.
   */
  public final SettingsDialog[] dialogs;

  public MenuActionTask2(SportsGuideDialog owner, SettingsDialog[] dialogs, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.dialogs = dialogs;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        SportsGuideDialog availableGuide = owner;
        // This flips the available-only filter each time it is chosen.
        availableGuide.browseAvailable ^= true;
        dialogs[0].dismiss();
        availableGuide.applyFilters();
        return;
      case 1:
        SportsGuideDialog statusGuide = owner;
        statusGuide.browseStatus = 0;
        dialogs[0].dismiss();
        statusGuide.applyFilters();
        return;
      case 2:
        SportsGuideDialog menuGuide = owner;
        dialogs[0].dismiss();
        menuGuide.showFollowingMenu();
        return;
      case 3:
        dialogs[0].dismiss();
        SportsGuideDialog searchGuide = owner;
        ComponentDialog searchDialog = new ComponentDialog(searchGuide.getContext());
        LinearLayout layout = AppUtils.createVerticalLayout(searchGuide.getContext());
        layout.setPadding(searchGuide.dp(24), searchGuide.dp(24), searchGuide.dp(24), searchGuide.dp(24));
        layout.setBackgroundColor(-15129300);
        layout.addView(AppUtils.createLabel(searchGuide.getContext(), "Search sports", 22, -1));
        EditText input = new EditText(searchGuide.getContext());
        input.setText(searchGuide.searchQuery);
        input.setSingleLine(true);
        input.setTextColor(-1);
        input.setHintTextColor(-4865077);
        input.setHint("Team, competition or event");
        input.setImeOptions(268435456);
        layout.addView(input);
        // Apply and Clear search get the same search dialog, so either one can close it once it
        // has acted.
        layout.addView(AppUtils.createActionButton(searchGuide.getContext(), "Apply", new TaskRunnable2(searchGuide, input, searchDialog, 25)));
        layout.addView(AppUtils.createActionButton(searchGuide.getContext(), "Clear search", new TaskRunner(searchGuide, searchDialog, 25)));
        layout.addView(AppUtils.createActionButton(searchGuide.getContext(), "Back", new DispatchRunnable(4, searchDialog)));
        searchDialog.setContentView(layout);
        searchDialog.show();
        searchDialog.getWindow().setGravity(8388613);
        searchDialog.getWindow().setLayout(searchGuide.dp(380), -1);
        // Focus is requested after show, once the input is inside a visible window.
        input.requestFocus();
        return;
      case 4:
        dialogs[0].dismiss();
        String[] labels = new String[]{"All dates", "Today", "Tomorrow", "Day after tomorrow", "Next 7 days"};
        // Modes line up with labels by index, not in numeric order: "Today" is 2, "Tomorrow" is 3,
        // "Day after tomorrow" is 5 and "Next 7 days" is 4. Both arrays have to change together.
        int[] dateModes = new int[]{0, 2, 3, 5, 4};
        ArrayList items = new ArrayList();
        // This is a one-slot holder because each action is built before the menu exists and needs
        // to reach the menu later.
        SettingsDialog[] dateMenu = new SettingsDialog[1];
        Dialog guideDialog = owner;

        for(int index = 0; index < 5; ++index) {
          items.add(new ActionItem(labels[index], new SaveEditorAction(guideDialog, dateModes, index, dateMenu, 5)));
        }

        LinkedHashMap sections = new LinkedHashMap();
        sections.put("Choose date", items);
        dateMenu[0] = new SettingsDialog(guideDialog.getContext(), "Sports Guide", sections);
        dateMenu[0].openSection("Choose date");
        SportsGuideDialog.installBackHandler(dateMenu[0]);
        return;
      case 5:
        SportsGuideDialog favouritesGuide = owner;
        // Without the pro check passing, nothing changes and the menu stays open.
        if (AppUtils.requirePro(favouritesGuide.getContext(), 17)) {
          favouritesGuide.favouritesOnly ^= true;
          dialogs[0].dismiss();
          favouritesGuide.applyFilters();
          return;
        }

        return;
      case 6:
        SportsGuideDialog resetGuide = owner;
        dialogs[0].dismiss();
        resetGuide.favouritesOnly = false;
        resetGuide.browseDate = 0;
        resetGuide.browseStatus = 0;
        resetGuide.browseAvailable = false;
        // The reset also clears the search text, not only the menu filters.
        resetGuide.searchQuery = "";
        resetGuide.applyFilters();
        return;
      default:
        dialogs[0].dismiss();
        SportsGuideDialog reloadGuide = owner;
        // The loading flag is set and the rows are refreshed before the fetch is queued, so the
        // loading state shows while the fetch runs on the executor.
        reloadGuide.loading = true;
        reloadGuide.refreshRows();
        reloadGuide.fetchExecutor.execute(new SportsGuideTask(reloadGuide, 9));
        return;
    }
  }
}
