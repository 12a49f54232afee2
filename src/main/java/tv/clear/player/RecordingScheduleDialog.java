/*
 * Builds a right-side panel form to schedule a custom recording or edit a recurring one for a
 * channel. When rule is null the form starts as a one-off with defaults; otherwise it is prefilled
 * from the rule, its timezone and its next start. Field values are read and saved by
 * ScheduleFormRunnable kind 0, and kind 1 handles Back. The repeat switch hands changes to
 * ToggleListener, and dismissal goes to DismissListener3.
 */
package tv.clear.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RecordingScheduleDialog extends androidx.activity.ComponentDialog {
    public final MediaItem channel;
    public final RecurringRule rule;
    public final Runnable onSaved;
    public final EditText nameField;
    public final EditText dateField;
    public final EditText timeField;
    public final EditText durationField;
    public final Switch repeatSwitch;
    public final Switch[] dayToggles = new Switch[7];
    public final TextView hintText;
    public final Button saveButton;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The rule's own zone when editing, else the device zone; used for the shown date and time and
     * the header.
     */
    public final String zoneId;


    public RecordingScheduleDialog(Context context, MediaItem channel, RecurringRule rule, Runnable onSaved) {
        super(context);
        this.channel = channel;
        this.rule = rule;
        this.onSaved = onSaved;
        this.zoneId = rule == null ? ZoneId.systemDefault().getId() : rule.zone;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        var root = AppUtils.createVerticalLayout(context);
        root.setPadding(dp(22), dp(20), dp(22), dp(20));
        root.setBackgroundColor(0xff19252c);
        root.addView(AppUtils.createLabel(context, rule == null ? "Custom recording"
                : "Edit recurring recording", 21, 0xffffffff));
        root.addView(AppUtils.createLabel(context, channel.name
                + "\n" + zoneId + " · " + AppUtils.recordingFolderLabel(context, rule == null
                ? AppUtils.defaultRecordingTarget(context) : rule.target), 11, 0xffb5c3cb));
        // New recordings default to two minutes from now; recurring ones to their next start.
        var stamp = Instant.ofEpochMilli(System.currentTimeMillis() + 120_000L).atZone(ZoneId.of(zoneId));
        if (rule != null) {
            // Uses the first upcoming start from rule.starts with argument 14; if that list is
            // empty the two-minute default stays.
            var starts = rule.starts(System.currentTimeMillis(), 14);
            if (!starts.isEmpty()) stamp = Instant.ofEpochMilli(starts.get(0)).atZone(ZoneId.of(zoneId));
        }
        nameField = addField(root, "Recording name", rule == null ? channel.name : rule.title, "schedule_title");
        dateField = addField(root, "Start date · YYYY-MM-DD", stamp.toLocalDate().toString(), "schedule_date");
        // Formatted with Locale.US so the AM/PM marker matches the hint, e.g. "2:05 PM".
        timeField = addField(root, "Start time · h:mm AM/PM",
                                stamp.toLocalTime().format(DateTimeFormatter.ofPattern("h:mm a", Locale.US)), "schedule_time");
        durationField = addField(root, "Duration · minutes", rule == null ? "60"
                                                                    : String.valueOf(rule.duration), "schedule_duration");
        // Limits the keyboard to digits; the text is still a string that the save path must parse.
        durationField.setInputType(InputType.TYPE_CLASS_NUMBER);
        repeatSwitch = new Switch(context);
        repeatSwitch.setText("Repeat on selected days");
        repeatSwitch.setTextColor(0xffffffff);
        repeatSwitch.setTextSize(13);
        // Editing a rule starts with repeat on and locked; a new recording starts off and can be
        // toggled.
        repeatSwitch.setChecked(rule != null);
        repeatSwitch.setEnabled(rule == null);
        root.addView(repeatSwitch, new LinearLayout.LayoutParams(-1, dp(42)));
        var dayNames = new String[]{ "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" };
        for (int index = 0; index < dayNames.length; index++) {
            var toggle = new Switch(context);
            toggle.setText(dayNames[index]);
            toggle.setTextColor(0xffffffff);
            toggle.setTextSize(12);
            // Bit i of the rule's day mask stands for dayNames[i].
            toggle.setChecked(rule == null || (rule.days & (1 << index)) != 0);
            toggle.setPadding(dp(10), 0, dp(10), 0);
            dayToggles[index] = toggle;
            root.addView(toggle, new LinearLayout.LayoutParams(-1, dp(36)));
            // Day toggles are hidden for new recordings and shown when editing.
            toggle.setVisibility(rule == null ? android.view.View.GONE
                    : android.view.View.VISIBLE);
        }
        // Repeat-switch changes go to ToggleListener kind 1 with this dialog.
        repeatSwitch.setOnCheckedChangeListener(new ToggleListener(this, 1));
        hintText = AppUtils.createLabel(context, "Choose the start date and time. Recurring schedules use the timezone above; DST gaps move to the next valid local time.", 11, 0xffb5c3cb);
        root.addView(hintText);
        // Tagged so the save button can be found by tag.
        saveButton = AppUtils.createActionButton(context, "Save recording", new ScheduleFormRunnable(this, 0));
        saveButton.setTag("schedule_save");
        root.addView(saveButton);
        root.addView(AppUtils.createActionButton(context, "Back", new ScheduleFormRunnable(this, 1)));
        var scroll = new ScrollView(context);
        scroll.addView(root);
        setContentView(scroll);
        // Dismissal goes to DismissListener3 kind 3 with this dialog.
        setOnDismissListener(new DismissListener3(3, this));
    }

    public final int dp(int value) {
        return AppUtils.dpToPx(getContext(), value);
    }

    /**
     * Adds a small caption above a single-line field and returns the field; the tag gives each
     * field a stable lookup key, and select-all-on-focus lets typing replace the value.
     */
    public final EditText addField(LinearLayout root, String label, String value, String tag) {
        root.addView(AppUtils.createLabel(getContext(), label, 11, 0xffb5c3cb));
        var field = new EditText(getContext());
        field.setText(value);
        field.setTextSize(13);
        field.setTextColor(0xffffffff);
        field.setSingleLine(true);
        field.setSelectAllOnFocus(true);
        field.setTag(tag);
        // NEXT moves focus to the following view; the flags keep the keyboard from taking over the
        // screen in landscape.
        field.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        root.addView(field, new LinearLayout.LayoutParams(-1, dp(40)));
        return field;
    }

    @Override public final void show() {
        super.show();
        // The window exists after super.show, so these settings go after it; the panel sits at the
        // end edge, 430 dp wide and full height.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setGravity(Gravity.END);
        getWindow().setLayout(dp(430), -1);
        // The form resizes above the keyboard, and the keyboard stays hidden until asked for.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Focus starts on the time field, the value most often changed.
        timeField.requestFocus();
    }
}
