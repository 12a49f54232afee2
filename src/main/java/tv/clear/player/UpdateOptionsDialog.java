/*
 * A side-panel dialog that sets how often a playlist or EPG source refreshes and whether it
 * refreshes on app start, and shows when the next refresh is due. Values live in the "library"
 * SharedPreferences, keyed by type and id. The interval button, the switch and the history button
 * hand edits to separate task objects, and refreshStatus re-reads the preferences to redraw every
 * label. It runs once at construction and again whenever the window regains focus, so changes made
 * in child dialogs appear on return. An empty playlistId means the global EPG defaults.
 */
package tv.clear.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.ComponentDialog;

import app.dispatch.DialogActionTask;

/** Update interval and app-start update settings for a playlist or the EPG. */
public final class UpdateOptionsDialog extends ComponentDialog {
	public final Button intervalButton; public Button historyButton; public final Switch autoStartSwitch;
	public final TextView statusView;
	public final SharedPreferences prefs; public final String playlistType, playlistId;

	public UpdateOptionsDialog(MainActivity activity, String name, String playlistType, String playlistId, ReloadAction onSaved) {
		super(activity); this.playlistType = playlistType; this.playlistId = playlistId;
		prefs = activity.getSharedPreferences("library", Context.MODE_PRIVATE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(dp(20), dp(22), dp(20), dp(16));
		layout.setBackgroundColor(0xFF19252C); layout.setTag("update_options");
		layout.addView(makeLabel(playlistType.equals("guide") ? "EPG update options" : "Playlist update options", 21));
		layout.addView(makeLabel(name, 12));

		// The button text starts empty; refreshStatus fills it at the end of construction.
		intervalButton = makeButton("", new DialogActionTask(this, activity, playlistType, playlistId, onSaved, 3));
		intervalButton.setTag("update_interval"); layout.addView(intervalButton);
		autoStartSwitch = new Switch(activity);
		autoStartSwitch.setText("Update on app start"); autoStartSwitch.setTextSize(13);
		autoStartSwitch.setTextColor(0xFFFFFFFF);
		autoStartSwitch.setThumbTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, new int[0]}, new int[]{0xFF89CC9F, 0xFFB5C3CB}));
		autoStartSwitch.setTrackTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, new int[0]}, new int[]{0x8889CC9F, 0xFF42565F}));
		autoStartSwitch.setPadding(dp(12), dp(10), dp(12), dp(10));
		autoStartSwitch.setBackground(new FocusRingDrawable(activity.getResources().getDisplayMetrics().density));
		// The listener is attached after setChecked, so loading the stored value does not trigger
		// a save.
		autoStartSwitch.setTag("update_on_start"); autoStartSwitch.setChecked(AppUtils.isGuideAutoStart(prefs, playlistType, playlistId));
		autoStartSwitch.setOnCheckedChangeListener(new PrefToggleListener(this, playlistType, playlistId, onSaved));
		layout.addView(autoStartSwitch, new LinearLayout.LayoutParams(-1, dp(48)));
		layout.addView(makeLabel("Update once each launch, even when the interval is not due. Failed attempts wait before retrying.", 11));
		// Only the guide type gets the days-to-keep button. Only a specific guide (non-empty id)
		// also gets the button that reverts to the global settings.
		if (playlistType.equals("guide")) {
			historyButton = makeButton("", new TaskRunnable(this, activity, playlistId, onSaved, 12));
			historyButton.setTag("guide_history_days"); layout.addView(historyButton);
			if (!playlistId.isEmpty())
				layout.addView(makeButton("Use global EPG settings", new TaskRunnable(this, playlistType, playlistId, onSaved, 13)));
		} else historyButton = null;
		statusView = makeLabel("", 11); statusView.setTag("update_schedule_status");
		layout.addView(statusView);
		// Mode 12 has no case in DispatchRunnable, so it reaches the default case, which dismisses
		// this dialog.
		layout.addView(makeButton("Back", new DispatchRunnable(12, this)));
		ScrollView scroll = new ScrollView(activity);
		scroll.setBackgroundColor(0xFF19252C); scroll.addView(layout); setContentView(scroll);
		refreshStatus();
	}

	public final Button makeButton(String text, Runnable action) {
		Button button = new Button(getContext());
		button.setText(text); button.setAllCaps(false); button.setTextSize(13);
		button.setTextColor(0xFFFFFFFF); button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		button.setPadding(dp(12), dp(8), dp(10), dp(8));
		button.setBackground(new FocusRingDrawable(getContext().getResources().getDisplayMetrics().density));
		button.setMinHeight(dp(46)); button.setOnClickListener(new RunnableClickListener(7, action)); return button;
	}

	/**
	 * Converts dp to pixels, rounded. For example, 20dp at density 2.0 gives 40px.
	 */
	public final int dp(int value) { return Math.round(value * getContext().getResources().getDisplayMetrics().density); }

	public final void refreshStatus() {
		int hours = AppUtils.readGuideHours(prefs, playlistType, playlistId);
		// An interval of 0 hours means periodic updates are turned off.
		intervalButton.setText("Update interval (hours) · " + (hours == 0 ? "Off" : hours));
		if (historyButton != null) historyButton.setText("Past days to keep EPG · " + AppUtils.readGuideDays(prefs, playlistId));
		// The global defaults keep no update history, so only explanatory text is shown and the
		// method returns early.
		if (playlistId.isEmpty()) {
			statusView.setText("Default EPG options. Individual playlists can override these settings."); return;
		}
		long updated = prefs.getLong(playlistType + "_updated_" + playlistId, 0);
		long attempted = prefs.getLong(playlistType + "_attempt_" + playlistId, 0);
		// The next due time is the later of two values: the last success plus the interval, and
		// the last attempt plus a 30-minute retry wait. A zero timestamp contributes 0. For
		// example, with 6 hours, a success at 10:00 and an attempt at 10:10, the result is
		// max(16:00, 10:40) = 16:00. With only a failed attempt at 10:10, the result is 10:40.
		long due = hours == 0 ? 0 : Math.max(updated == 0 ? 0 : updated + hours * 3_600_000L, attempted == 0 ? 0 : attempted + 30 * 60_000L);
		// When the interval is off, the text depends on the start-up switch. A due time at or
		// before now shows "When watching TV"; otherwise the due time itself is shown.
		String summary = hours == 0 ? AppUtils.isGuideAutoStart(prefs, playlistType, playlistId) ? "Next app start" : "Manual updates only"
			: due <= System.currentTimeMillis() ? "When watching TV" : "After " + DateFormat.format("d MMM, HH:mm", due);
		// The stored error text for this source becomes the third line, or an empty line when
		// there is none.
		statusView.setText("Last update: " + (updated == 0 ? "Not recorded" : DateFormat.format("d MMM, HH:mm", updated)) +
			"\nNext update: " + summary + "\n" + prefs.getString(playlistType + "_error_" + playlistId, ""));
	}

	public final TextView makeLabel(String text, int size) {
		TextView label = new TextView(getContext()); label.setText(text);
		label.setTextSize(size); label.setTextColor(0xFFFFFFFF);
		label.setPadding(0, dp(8), 0, dp(14)); return label;
	}

	@Override public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The null check means refreshes happen only once the interval button exists.
		if (hasFocus && intervalButton != null) refreshStatus();
	}

	@Override public void show() {
		// The window exists only after super.show(), so it is configured here. It gets a 55% dim
		// behind it, sits at the end edge, is 370dp wide and full height (-1).
		super.show(); Window w = getWindow();
		w.setBackgroundDrawableResource(android.R.color.transparent); w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		w.setDimAmount(0.55f); w.setGravity(Gravity.END); w.setLayout(dp(370), -1);
		intervalButton.requestFocus();
	}

}
