/*
 * On a long press, opens a small confirmation dialog that flips an item's watched flag stored in
 * the vod-watched preferences. The current flag decides the wording and the value passed to
 * WatchedStateUpdater, which runs when the confirm button is pressed. When a series title is
 * present, the wording refers to all episodes.
 */
package tv.clear.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentDialog;

public final class WatchedLongClickListener implements View.OnLongClickListener {
    public final VodLibraryActivity activity;
    public final String key;
    public final XtreamVod.Title title;
    public final Runnable onChanged;

    public WatchedLongClickListener(VodLibraryActivity activity, String key, XtreamVod.Title title,
            Runnable onChanged) {
        this.activity = activity;
        this.key = key;
        this.title = title;
        this.onChanged = onChanged;
    }

    @Override public final boolean onLongClick(View anchor) {
        SharedPreferences prefs = activity.getSharedPreferences("vod-watched", Context.MODE_PRIVATE);
        // A missing key counts as unwatched, so the first long press offers to mark the item as
        // watched.
        boolean seen = prefs.getBoolean(key, false);
        boolean value = !seen;
        String actionLabel = !seen ? "Mark as watched" : "Mark as unwatched";

        ComponentDialog dialog = new ComponentDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = AppUtils.createVerticalLayout(activity);
        int pad = AppUtils.dpToPx(activity, 20);
        root.setPadding(pad, AppUtils.dpToPx(activity, 12),
                pad, AppUtils.dpToPx(activity, 16));
        GradientDrawable panel = AppUtils.createRoundedBackground(
                0xFF19252C, 16, activity);
        panel.setStroke(AppUtils.dpToPx(activity, 1), 0xFF42565F);
        root.setBackground(panel);

        String bodyText = actionLabel;
        if (title != null) {
            // Only the body text changes for a series; the confirm button keeps the short label.
            bodyText = !seen
                    ? "Mark all episodes as watched"
                    : "Mark all episodes as unwatched";
        }
        TextView body = AppUtils.createLabel(
                activity, bodyText, 17, 0xFFFFFFFF);
        root.addView(body);

        LinearLayout row = new LinearLayout(activity);
        root.addView(row);
        View confirm = activity.addButton(row, actionLabel, new WatchedStateUpdater(
                activity, dialog, title, value, onChanged, key));
        activity.addButton(row, "Cancel", new DispatchRunnable(4, dialog));

        dialog.setContentView(root);
        dialog.show();
        // Size and dimming are set after show, replacing the dialog's default size with a
        // 350dp-wide panel sized to its content.
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.65f);
        window.setLayout(AppUtils.dpToPx(activity, 350),
                WindowManager.LayoutParams.WRAP_CONTENT);
        // Confirm gets the initial focus, so pressing select at once applies the change.
        confirm.requestFocus();
        // Returning true consumes the long press, so a regular click is not also delivered.
        return true;
    }
}
