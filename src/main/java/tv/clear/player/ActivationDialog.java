/*
 * Builds a side panel in which the user enters a licence, refreshes an existing activation or
 * deactivates one, and shows the result in its title, status line and button visibility. The
 * constructor builds every view in code and queues a first task on a single-thread executor.
 * submitLicence queues verification tasks on that same executor, and applyState redraws the panel
 * from a status code. The flags activated, verifying and dismissed are shared by these paths and
 * decide whether a new submission may start. dismiss tears everything down: it closes open
 * sessions, stops the executor and drops pending main-thread callbacks, so no work continues after
 * the panel closes.
 */
package tv.clear.player;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentDialog;

import helpers.StringBuilderHelper;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ActivationDialog extends ComponentDialog {
    private static final Object LICENCE_TAG = "pro_licence";

    public final Runnable onDone;
    public final RecordingTimeGuard licenceStore;
    public final TextView title;
    public final TextView statusView;
    public final LinearLayout content;
    public final Button enterButton;
    public final EditText licenceInput;
    public final Button activateButton;
    public final Button refreshButton;
    public final Button thisDeviceButton;
    public final Button deactivateButton;
    /**
     * With one thread, the start-up task and each verification run in the order they were queued
     * and never overlap. dismiss calls shutdownNow on it, which interrupts a running task and
     * discards queued ones.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so anything posted here touches views on the UI thread. dismiss
     * removes everything still queued on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * While this is null, submitLicence reports status 14 instead of verifying, and applyState
     * keeps the refresh button hidden.
     */
    public ProMediaSource verifier;
    /**
     * activated mirrors the last status passed to applyState, verifying is raised when a
     * verification task is queued, and dismissed is set once by dismiss. submitLicence returns
     * early on each of them.
     */
    public boolean activated;
    public boolean verifying;
    public boolean dismissed;
    public ComponentDialog dialog;
    public PairingServer activationSession;
    public PairingServer refreshSession;

    public ActivationDialog(Context context, Runnable onDone) {
        super(context);
        this.onDone = onDone;
        licenceStore = new RecordingTimeGuard(context.getApplicationContext());
        // Must run before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(26), dp(26), dp(26), dp(18));
        ScrollView page = new ScrollView(context);
        page.setVerticalScrollBarEnabled(false);
        // fillViewport stretches the root to the full height, which gives the weighted spacer near
        // the end room to push the footer down.
        page.setFillViewport(true);
        page.setBackgroundColor(0xFF19252C);
        page.addView(root);
        setContentView(page);
        title = AppUtils.createLabel(context, "ViewGo Pro", 25, 0xFFFFFFFF);
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title);
        statusView = AppUtils.createLabel(context, "Checking this device…", 13, 0xFFB5C3CB);
        statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        statusView.setPadding(0, dp(2), 0, dp(16));
        root.addView(statusView);
        content = AppUtils.createVerticalLayout(context);
        root.addView(content);
        enterButton = AppUtils.createActionButton(
                context, "Enter licence from phone", new ActivationRunnable(this, 1));
        enterButton.setTextSize(15);
        enterButton.setMinHeight(dp(50));
        enterButton.setMinimumHeight(dp(50));
        StateListDrawable enterBg = new StateListDrawable();
        // The focused state is added first because a StateListDrawable uses the first matching
        // entry, and the empty state set matches every state. In the reverse order the focus
        // colour would never show.
        enterBg.addState(new int[]{android.R.attr.state_focused},
                AppUtils.createRoundedBackground(0xFF89CC9F, 9, getContext()));
        enterBg.addState(new int[0], outlinedDrawable(0x887B8C96));
        enterButton.setBackground(enterBg);
        enterButton.setOnFocusChangeListener(new FocusHandler2(0, this));
        content.addView(enterButton);
        content.addView(AppUtils.createLabel(
                context, "Scan a QR code and paste your licence.", 13, 0xFFB5C3CB));
        addDivider(content);
        content.addView(AppUtils.createLabel(
                context, "Activation licence", 12, 0xFFFFFFFF));
        licenceInput = new EditText(context);
        EditText licenceField = licenceInput;
        licenceField.setTag(LICENCE_TAG);
        // Keeps the typed licence out of saved instance state, so it is not restored when the view
        // hierarchy is recreated.
        licenceField.setSaveEnabled(false);
        licenceField.setSingleLine(true);
        licenceField.setTextColor(0xFFFFFFFF);
        licenceField.setHintTextColor(0xFFB5C3CB);
        licenceField.setHint("Enter licence manually");
        licenceField.setTextSize(15);
        // The password variation masks the text, and the no-suggestions flag asks the keyboard not
        // to offer completions for it.
        licenceField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        licenceField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        // Input beyond 512 characters is dropped as it is typed, which caps what submitLicence
        // later copies into a char array.
        licenceField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(512)});
        // NO_EXTRACT_UI stops the keyboard from opening a full-screen editor over the panel.
        licenceField.setImeOptions(EditorInfo.IME_ACTION_DONE
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        licenceField.setPadding(dp(12), 0, dp(12), 0);
        licenceField.setBackground(new FocusRingDrawable(
                context.getResources().getDisplayMetrics().density));
        content.addView(licenceField, new LinearLayout.LayoutParams(-1, dp(48)));
        activateButton = AppUtils.createActionButton(
                context, "Activate", new ActivationRunnable(this, 2));
        activateButton.setTag("pro_activate");
        activateButton.setGravity(Gravity.CENTER);
        activateButton.setTextSize(14);
        StateListDrawable activateBg = new StateListDrawable();
        activateBg.addState(new int[]{android.R.attr.state_focused},
                outlinedDrawable(0xFF89CC9F));
        activateBg.addState(new int[0], outlinedDrawable(0x887B8C96));
        activateButton.setBackground(activateBg);
        LinearLayout.LayoutParams activateParams = new LinearLayout.LayoutParams(-1, dp(44));
        activateParams.topMargin = dp(9);
        content.addView(activateButton, activateParams);
        addDivider(content);
        content.addView(AppUtils.createLabel(
                context, "Need a licence?", 14, 0xFFFFFFFF));
        Button buySite = AppUtils.createActionButton(
                context, "licence-store.example", new ActivationRunnable(this, 3));
        buySite.setContentDescription("Buy ViewGo Pro at licence-store.example");
        buySite.setTextColor(0xFF89CC9F);
        buySite.setTextSize(16);
        content.addView(buySite);
        content.addView(AppUtils.createLabel(
                context, "One-time purchase · Up to 3 active devices", 13, 0xFFB5C3CB));
        refreshButton = AppUtils.createActionButton(
                context, "Refresh activation", new ActivationRunnable(this, 4));
        // The refresh, device and deactivate buttons start hidden; applyState sets their
        // visibility once a status is known.
        refreshButton.setVisibility(View.GONE);
        root.addView(refreshButton);
        thisDeviceButton = AppUtils.createActionButton(
                context, "This device", new ActivationRunnable(this, 5));
        thisDeviceButton.setVisibility(View.GONE);
        root.addView(thisDeviceButton);
        deactivateButton = AppUtils.createActionButton(
                context, "Deactivate ViewGo Pro", new ActivationRunnable(this, 6));
        deactivateButton.setVisibility(View.GONE);
        root.addView(deactivateButton);
        // This zero-height view has weight 1, so it takes the leftover vertical space and pins the
        // back hint to the bottom of the panel.
        root.addView(new View(context), new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(AppUtils.createLabel(context, "Back to return", 11, 0xFFB5C3CB));
        getOnBackPressedDispatcher().addCallback(new CallbackRegistry(9, this));
        // Queued first on the single-thread executor, so it finishes before any verification that
        // submitLicence queues later.
        executor.execute(new TaskRunnable2(
                this, context, onDone, 16));
    }

    @Override
    public final void show() {
        super.show();
        // Applied once the dialog is showing. It gives a transparent background with the activity
        // dimmed behind, FLAG_SECURE to block screenshots and non-secure displays, and a
        // 420dp-wide, full-height panel anchored to the end edge.
        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setDimAmount(0.55f);
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.END);
        window.setLayout(dp(420), -1);
        // The keyboard stays hidden when the panel opens, so focus can land on the enter button.
        // ADJUST_RESIZE shrinks the panel if the keyboard does appear.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (enterButton != null) enterButton.requestFocus(); else licenceInput.requestFocus();
    }

    /**
     * Redraws the panel from a status code. StringBuilderHelper.isActivated decides whether the
     * code counts as activated, and AppUtils.activationMessage supplies the text. The
     * refresh button shows only when a verifier exists and the status is not 1.
     */
    public final void applyState(int status) {
        boolean wasActivated = activated;
        activated = StringBuilderHelper.isActivated(status);
        if (deactivateButton != null) {
            deactivateButton.setVisibility(activated ? View.VISIBLE : View.GONE);
        }
        String titleValue = activated ? "ViewGo Pro activated" : "Activate ViewGo Pro";
        title.setText(titleValue);
        int color = activated ? 0xFF89CC9F : 0xFFB5C3CB;
        TextView status2 = statusView;
        status2.setTextColor(color);
        status2.setText(AppUtils.activationMessage(status));
        // Once activated, any leftover licence text is wiped from the field and the entry section
        // below is hidden.
        if (activated) licenceInput.getText().clear();
        int visibility = activated ? View.GONE : View.VISIBLE;
        content.setVisibility(visibility);
        if (refreshButton != null) {
            refreshButton.setVisibility(verifier != null && status != 1 ? View.VISIBLE : View.GONE);
        }
        if (thisDeviceButton != null) {
            thisDeviceButton.setVisibility(activated ? View.VISIBLE : View.GONE);
            // Focus moves only on the transition into the activated state, using wasActivated
            // captured at the start, so repeated activated statuses do not keep pulling focus.
            if (activated && !wasActivated) thisDeviceButton.requestFocus();
        }
    }

    /**
     * With refresh set, this runs a refresh that sends an empty licence; otherwise it verifies the
     * typed licence. It returns early while a check is pending, after dismissal, or for a plain
     * submit when already activated; a refresh is still allowed when activated.
     */
    public final void submitLicence(boolean refresh) {
        if (verifying || dismissed || activated && !refresh) return;
        EditText licenceField = licenceInput;
        String licence = refresh ? "" : licenceField.getText().toString();
        // The field is emptied before validation, so even a rejected entry has to be typed again.
        if (!refresh) licenceField.getText().clear();
        TextView status2 = statusView;
        // Characters matched by WHITESPACE_PATTERN are removed and the rest uppercased. If nothing
        // remains, for example when the input is made only of matched characters, the user is
        // prompted and no task is queued.
        if (!refresh && RecordingTimeGuard.WHITESPACE_PATTERN.matcher(licence).replaceAll("")
                .toUpperCase(Locale.ROOT).isEmpty()) {
            status2.setText("Enter your activation licence.");
            return;
        }
        // Without a verifier no task is queued; applyState(14) reports the state instead.
        if (verifier == null) {
            applyState(14);
            return;
        }
        // Raised before the task is queued, so a second press while the task waits or runs returns
        // at the guard at the top.
        verifying = true;
        status2.setText(refresh ? "Refreshing activation…" : "Verifying activation…");
        // The task receives the licence as a char array together with the verifier captured at
        // this moment, so it keeps using that verifier even if the field is reassigned later.
        char[] chars = licence.toCharArray();
        ProMediaSource source = verifier;
        DeferredTask deferredTask = new DeferredTask(this, refresh, source, chars);
        executor.execute(deferredTask);
    }

    @Override
    public final void dismiss() {
        // Set first so that submitLicence refuses new work while teardown runs.
        dismissed = true;
        Dialog shown = dialog;
        if (shown != null) shown.dismiss();
        dialog = null;
        // Each open session is closed and its field nulled, so a later dismiss does not close it
        // again.
        PairingServer activationRequest = activationSession;
        if (activationRequest != null) {
            activationRequest.close();
            activationSession = null;
        }
        PairingServer refreshRequest = refreshSession;
        if (refreshRequest != null) {
            refreshRequest.close();
            refreshSession = null;
        }
        EditText input = licenceInput;
        input.getText().clear();
        // Interrupts a running task and discards queued ones. After this the executor rejects new
        // tasks, which submitLicence avoids because dismissed is already set.
        executor.shutdownNow();
        // Passing null removes every pending callback and message, so nothing already posted to
        // the main thread runs after dismissal.
        mainHandler.removeCallbacksAndMessages(null);
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(input.getWindowToken(), 0);
        // Runs last so that the field's window token, used just above to hide the keyboard, was
        // still attached.
        super.dismiss();
    }

    /**
     * Adds a 1dp line with 14dp margins above and below to the container the caller passes in.
     */
    public final void addDivider(LinearLayout root) {
        View divider = new View(getContext());
        divider.setBackgroundColor(0x557B8C96);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(1));
        params.topMargin = dp(14);
        params.bottomMargin = dp(14);
        root.addView(divider, params);
    }

    public final int dp(int value) {
        return AppUtils.dpToPx(getContext(), value);
    }

    /**
     * Dark rounded fill with a coloured outline, used for button states. Math.max keeps the stroke
     * at least one pixel even if dp(1) rounds down to zero.
     */
    public final GradientDrawable outlinedDrawable(int stroke) {
        GradientDrawable drawable = AppUtils.createRoundedBackground(
                0xFF19252C, 9, getContext());
        drawable.setStroke(Math.max(1, dp(1)), stroke);
        return drawable;
    }

}
