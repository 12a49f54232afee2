/*
 * Builds a settings panel as a dialog on the right-hand side of the screen. It has a large title,
 * a smaller "Settings / title" line, a scrolling column that starts with the detail text and grows
 * with each added button or input, and a fixed Back hint at the bottom. Static helpers assemble
 * common sheets: a confirm-and-cancel pair, a message with Done, and a number field with Save and
 * Cancel. show() sizes and dims the window after showing it, and dismiss() hides the soft keyboard
 * before closing.
 */
package tv.clear.player;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.IntConsumer;

import androidx.activity.ComponentDialog;
import app.dispatch.SaveEditorAction;

public final class SettingsSheet extends ComponentDialog {
    public final android.widget.LinearLayout contentLayout;
    public final TextView titleView, subtitleView;
    public SettingsSheet(Context context, String title, String detail) {
        super(context);
        // Window features must be requested before setContentView, which runs at the end of this
        // constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        android.widget.LinearLayout root = new android.widget.LinearLayout(context);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(22), dp(20), dp(16));
        root.setBackgroundColor(0xFF19252C);
        root.setTag("settings_sheet");
        root.addView(makeText(21, 0xFFFFFFFF, title));
        // titleView holds the smaller "Settings / title" line, and the large title view is not
        // kept.
        titleView = makeText(10, 0xFFB5C3CB, "Settings  /  " + title);
        titleView.setPadding(0, dp(8), 0, dp(18));
        root.addView(titleView);
        ScrollView scroller = new ScrollView(context);
        contentLayout = new android.widget.LinearLayout(context);
        contentLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
        scroller.addView(contentLayout);
        // Height 0 with weight 1 lets the scroller fill the space between header and footer, so
        // the Back hint stays visible however many buttons are added.
        root.addView(scroller, new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        subtitleView = makeText(12, 0xFFB5C3CB, detail);
        subtitleView.setLineSpacing(dp(4), 1);
        subtitleView.setPadding(0, 0, 0, dp(20));
        // The detail text is the column's first child, so every button added later appears below
        // it.
        contentLayout.addView(subtitleView);
        root.addView(makeText(10, 0xFFB5C3CB, "Back to return"));
        setContentView(root);
        this.getOnBackPressedDispatcher().addCallback(new CallbackRegistry(10, this));
    }

    /**
     * Cancel is added first and gets focus after show(), so the sheet opens on Cancel with the
     * action button below it, tagged sheet_primary.
     */
    public static SettingsSheet showWithActions(Context context, String title, String detail,
                                         String actionLabel, String cancelLabel, Runnable action) {
        SettingsSheet sheet = new SettingsSheet(context, title, detail);
        Button cancel = sheet.addButton(cancelLabel, new DispatchRunnable(9, sheet));
        sheet.addButton(actionLabel, new TaskRunner(sheet, action, 21))
                .setTag("sheet_primary");
        sheet.show();
        cancel.requestFocus();
        return sheet;
    }
    public static void showMessage(Context context, String title, String detail) {
        SettingsSheet sheet = new SettingsSheet(context, title, detail);
        sheet.addButton("Done", new DispatchRunnable(9, sheet));
        sheet.show();
    }

    public static void showNumberInput(
            Context context,
            String title,
            String detail,
            int minimum,
            int maximum,
            String tag,
            final IntConsumer action) {
        final SettingsSheet sheet =
                new SettingsSheet(
                        context,
                        title,
                        detail);
        final EditText input = new EditText(context);
        input.setTag(tag);
        // The field starts at minimum; SaveEditorAction receives the field, maximum, the action
        // and the sheet.
        input.setText(Integer.toString(minimum));
        input.setTextSize(16);
        input.setTextColor(0xFFFFFFFF);
        input.setSingleLine();
        input.setSelectAllOnFocus(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The flags stop the keyboard from replacing the sheet with a fullscreen editor, and Done
        // becomes the keyboard's action key.
        input.setImeOptions(
                EditorInfo.IME_ACTION_DONE
                        | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                        | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        input.setPadding(
                sheet.dp(10),
                0,
                sheet.dp(10),
                0);
        input.setBackground(
                new FocusRingDrawable(
                        context.getResources()
                                .getDisplayMetrics()
                                .density));
        android.widget.LinearLayout.LayoutParams inputLayout =
                new android.widget.LinearLayout.LayoutParams(
                        -1,
                        sheet.dp(48));
        sheet.contentLayout.addView(
                input,
                inputLayout);
        final Runnable save =
                new SaveEditorAction(
                        input,
                        maximum,
                        action,
                        sheet,
                        4);
        Button primary =
                sheet.addButton(
                        "Save",
                        save);
        primary.setTag("sheet_primary");
        // The keyboard's Done action goes to an EditorDoneClickListener built with the Save
        // button.
        input.setOnEditorActionListener(
                new EditorDoneClickListener(
                        primary,
                        0));
        sheet.addButton(
                "Cancel",
                new DispatchRunnable(9, sheet));
        sheet.show();
        // Focus moves to the field after show() has put the window on screen.
        input.requestFocus();
    }
    /**
     * Hides the keyboard using the decor view's window token while the window still exists; the
     * null check covers a dialog whose window is gone.
     */
    @Override public final void dismiss() {
        if (getWindow() != null) {
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
        super.dismiss();
    }
    /**
     * Each button is appended to contentLayout, so call order sets on-screen order. Buttons are
     * 44dp tall with a 10dp gap above, and clicks reach action through RunnableClickListener.
     */
    public final Button addButton(String label, Runnable action) {
        final Button button = new Button(getContext());
        button.setText(label);
        button.setTextSize(13);
        button.setTextColor(0xFFFFFFFF);
        button.setAllCaps(false);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setPadding(dp(12), dp(6), dp(10), dp(6));
        button.setBackground(new FocusRingDrawable(getContext().getResources()
                .getDisplayMetrics().density));
        final android.widget.LinearLayout.LayoutParams parameters =
                new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(44));
        parameters.topMargin = dp(10);
        contentLayout.addView(button, parameters);
        button.setOnClickListener(new RunnableClickListener(6, action));
        return button;
    }
    /**
     * Rounds to the nearest pixel: at density 1.5, dp(350) is 525 and dp(22) is 33.
     */
    public final int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
    public final TextView makeText(int s, int c, String t) {
        TextView v = new TextView(getContext()); v.setText(t); v.setTextSize(s);
        v.setTextColor(c); return v;
    }
    /**
     * After super.show(), the window is pinned to the right edge at 350dp wide and full height,
     * with a 55% dim behind it. The keyboard starts hidden, and the layout resizes when it opens.
     */
    @Override public final void show() {
        super.show();
        Window w = getWindow();
        w.setBackgroundDrawableResource(android.R.color.transparent);
        w.setDimAmount(0.55f);
        w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        w.setGravity(Gravity.END);
        w.setLayout(dp(350), ViewGroup.LayoutParams.MATCH_PARENT);
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
