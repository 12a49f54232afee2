/*
 * Builds a modal choice dialog in code: a rounded dark panel with a bold title, an optional
 * message and a row of equal-width buttons, one per RunnableKey. Each button runs its action when
 * clicked, and focus is wired so the D-pad moves only along the row. show() then sizes and dims
 * the window and focuses the first button. When cancelTask is given, it runs through a
 * DialogCancelListener on cancel.
 */
package tv.clear.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import tv.viewgo.player.R;

public class ChoiceDialog extends ComponentDialog {

    public ChoiceDialog(final Context context, final String title, final String tag, final String message, MainActivityTask2 cancelTask, final RunnableKey... actions) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        final int pad = dp(18);
        container.setPadding(pad, pad, pad, dp(16));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF19252C);
        bg.setCornerRadius(dp(16));
        bg.setStroke(dp(1), 0xFF42565F);
        container.setBackground(bg);
        container.setElevation(dp(12));

        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTextSize(16);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTag(tag);
        // Mark the title as an accessibility heading, and on older releases notify accessibility
        // services of the change.
        int sdk = Build.VERSION.SDK_INT;
        // From API 28 the heading flag is set on the view. Below that, the flag lives in the
        // view tag tag_accessibility_heading, and the rest of this block runs only when that tag
        // is not already TRUE, so a repeated call does nothing.
        if (sdk >= 28) {
            titleView.setAccessibilityHeading(true);
        } else {
            Object heading;
            if (sdk >= 28) {
                heading = titleView.isAccessibilityHeading();
            } else {
                heading = titleView.getTag(R.id.tag_accessibility_heading);
                if (!Boolean.class.isInstance(heading)) {
                    heading = null;
                }
            }
            Boolean isHeading = (Boolean) heading;
            if (isHeading == null || !isHeading.booleanValue()) {
                // An existing delegate is reused: getAccessibilityDelegate unwraps a compat
                // delegate's adapter, and wraps any other delegate in a new
                // AccessibilityDelegateCompat. When there is none, a fresh one is installed.
                AccessibilityDelegateCompat delegateCompat = ViewCompat.getAccessibilityDelegate(titleView);
                ViewCompat.setAccessibilityDelegate(titleView, delegateCompat == null ? new AccessibilityDelegateCompat() : delegateCompat);
                titleView.setTag(R.id.tag_accessibility_heading, Boolean.TRUE);
                // Notification happens only while accessibility is enabled. paneVisible needs
                // a non-null pane title and the view to be shown in a visible window.
                if (((AccessibilityManager) titleView.getContext().getSystemService("accessibility")).isEnabled()) {
                    boolean paneVisible = ViewCompat.getAccessibilityPaneTitle(titleView) != null && titleView.isShown() && titleView.getWindowVisibility() == View.VISIBLE;
                    // With no live region and no visible pane, the parent is told its subtree
                    // changed, and a parent class lacking that method is logged under ViewCompat
                    // instead of crashing. Otherwise an event is sent directly.
                    if (titleView.getAccessibilityLiveRegion() == 0 && !paneVisible) {
                        if (titleView.getParent() != null) {
                            ViewParent parent = titleView.getParent();
                            try {
                                parent.notifySubtreeAccessibilityStateChanged(titleView, titleView, 0);
                            } catch (AbstractMethodError e) {
                                Log.e("ViewCompat",
                                        titleView.getParent().getClass().getSimpleName()
                                        .concat(" does not fully implement ViewParent"), e);
                            }
                        }
                    } else {
                        AccessibilityEvent event = AccessibilityEvent.obtain();
                        event.setEventType(paneVisible ? AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED : AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
                        event.setContentChangeTypes(0);
                        // For a visible pane the event is a window-state change carrying the
                        // pane title, and AUTO importance is raised to YES so the view is not
                        // skipped.
                        if (paneVisible) {
                            event.getText().add(ViewCompat.getAccessibilityPaneTitle(titleView));
                            if (titleView.getImportantForAccessibility() == View.IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
                                titleView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                            }
                        }
                        titleView.sendAccessibilityEventUnchecked(event);
                    }
                }
            }
        }
        container.addView(titleView);

        if (message != null) {
            TextView messageView = new TextView(getContext());
            messageView.setText(message);
            messageView.setTextSize(13);
            messageView.setTextColor(0xFFB5C3CB);
            messageView.setPadding(0, dp(8), 0, 0);
            container.addView(messageView);
        }

        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setPadding(0, dp(14), 0, 0);
        Button previous = null;

        // Focus is linked as a chain. Each button first points left and right at itself, then the
        // previous button's right and this one's left are joined. For A, B, C this gives A↔B↔C,
        // with A's left and C's right pointing at themselves, so focus stops at both ends.
        for (RunnableKey action : actions) {
            final String label = action.name;
            Button button = new Button(getContext());
            button.setAllCaps(false);
            button.setText(label);
            button.setTextSize(12.0f);
            button.setPadding(dp(8), 0, dp(8), 0);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setBackground(new FocusRingDrawable(getContext().getResources().getDisplayMetrics().density));
            int focusedTextColour = 0xFF89CC9F;
            // The focused state comes first because a state list picks the first matching entry
            // and the empty set matches any state. The result is green text when focused and white
            // otherwise.
            button.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_focused}, new int[0]}, new int[]{focusedTextColour, 0xFFFFFFFF}));
            button.setTag(action.tag);
            button.setId(View.generateViewId());
            button.setNextFocusLeftId(button.getId());
            button.setNextFocusRightId(button.getId());

            if (previous != null) { previous.setNextFocusRightId(button.getId()); button.setNextFocusLeftId(previous.getId()); }

            // Width 0 with weight 1 shares the row equally between the buttons, and every button
            // after the first gets a 10 dp left gap.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(36), 1f);

            if (previous != null) { params.leftMargin = dp(10); }

            buttonRow.addView(button, params);

            // The listener dismisses the dialog and then runs the key's action.
            button.setOnClickListener(new ActionClickListener(this, action, 9));

            previous = button;
        }

        // At least one action is expected: with none, getChildAt(0) is null and show() throws at
        // requestFocus.
        defaultButton = (Button) buttonRow.getChildAt(0);

        container.addView(buttonRow);
        setContentView(container);
        if (cancelTask != null) {
            setOnCancelListener(new DialogCancelListener(cancelTask));
        }
    }

    public final int dp(final int value) {
        // Rounds dp times the display density, so at density 1.5 dp(18) is 27 px and dp(1) is 2
        // px, since 1.5 rounds up.
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    public final Button defaultButton;

    @Override
    public final void show() {
        super.show();
        Window window = getWindow();
        // The transparent window background lets the rounded corners and stroke of the container's
        // own drawable show.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.65f);
        window.setGravity(Gravity.CENTER);
        // Width is 340 dp, capped to leave 24 dp on each side. At density 2, a 1920 px screen
        // gives min(680, 1824) = 680 px, and a 600 px screen gives 504 px.
        int width = Math.min(dp(340), getContext().getResources().getDisplayMetrics().widthPixels - dp(48));
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        defaultButton.requestFocus();
    }
}
