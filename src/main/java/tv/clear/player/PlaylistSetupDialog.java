/*
 * Builds a full-screen, two-step form for adding a playlist. The first step offers M3U or Xtream
 * Codes, and the second collects that type's details. Both steps are drawn into one shared
 * optionList inside a card, with an info column on the left and an action column on the right. The
 * flags xtreamSelected and detailsStep record where the user is, and the Next and Back buttons run
 * PhoneSetupTask modes 1 and 2 against this dialog. show starts a PairingServer and draws its URL as
 * a QR code for phone entry. submit validates the fields, locks the form and hands a TitleMatcher
 * to the activity's I/O executor, and dismiss hides the keyboard, drops pending handler work and
 * closes the server.
 */
package tv.clear.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.LeadingMarginSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.activity.OnBackPressedDispatcher;

import java.net.URI;
import java.util.LinkedHashMap;

import playlist.TitleMatcher;
import app.qr.QrMatrix;
import tasks.SelectionTask;
import tv.viewgo.player.R;
import app.sports.FixturesCache;
import app.player.adapter.XtreamCredentials;

public final class PlaylistSetupDialog extends ComponentDialog {
    /**
     * Runs on the main looper; dismiss clears every callback on it, including the ten-minute task
     * posted by show.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final ImageView qrImage; public final TextView phoneAddressView;
    public final MainActivityCallback host;
    public final TextView headingView; public final TextView subtitleView; public final TextView stepLabel;
    public final LinearLayout cardLayout;
    public final LinearLayout optionList; public final TextView feedbackView;
    public final LoadingSpinnerView progressSpinner;
    public final Button nextButton, backButton;
    /**
     * Maps each field id, which is also the view's tag, to its EditText in insertion order;
     * entries are never removed, so typed text survives switching steps, and fieldText or
     * showError with an id never added would throw NullPointerException.
     */
    public final LinkedHashMap<String, EditText> inputFields = new LinkedHashMap<>();

    /**
     * Type chosen on the first step; besides picking the details fields, it decides which option
     * button regains focus when the type step is rebuilt.
     */
    public boolean xtreamSelected;
    /**
     * True only between showDetailsStep and the next showTypeStep.
     */
    public boolean detailsStep;
    /**
     * Set by submit once it hands off; while true, submit returns at once.
     */
    public boolean checkingPlaylist;
    public boolean pendingUpdate;
    /**
     * Non-null while a phone setup server is running; show starts one only when this is null, and
     * dismiss or a failed start resets it.
     */
    public PairingServer qrServer;

    /**
     * Creates every view once; the steps only swap optionList's children. The buttons are built
     * before showTypeStep runs, because addInputField reads nextButton's id.
     */
    public PlaylistSetupDialog(MainActivity activity, MainActivityCallback host) {
        super(activity, R.style.PlaylistSetupTheme);
        this.host = host;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = column();
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setPadding(dp(36), dp(30), dp(36), dp(30));
        root.setBackgroundColor(0xFF0B1219);
        root.setTag("playlist_setup");
        LinearLayout left = column();
        left.setPadding(0, dp(10), dp(28), 0);
        // The left column is a fixed 204dp wide. The two weight-1 spacers share its spare height,
        // keeping the heading and QR block between the logo at the top and the step label at the
        // bottom.
        root.addView(left, new LinearLayout.LayoutParams(dp(204), ViewGroup.LayoutParams.MATCH_PARENT));
        LogoView logo = new LogoView(activity);
        logo.setExpanded(true);
        left.addView(logo, new LinearLayout.LayoutParams(dp(136), dp(36)));
        left.addView(new Space(activity), new LinearLayout.LayoutParams(1, 0, 1.0f));
        headingView = text(29, 0xFFFFFFFF, ""); headingView.setTypeface(null, Typeface.BOLD);
        headingView.setTag("setup_heading");
        left.addView(headingView);
        subtitleView = text(12, 0xFFB5C3CB, ""); subtitleView.setPadding(0, dp(14), 0, 0);
        subtitleView.setLineSpacing(dp(3), 1.0f); left.addView(subtitleView);
        qrImage = new ImageView(activity);
        qrImage.setContentDescription("Scan to add a playlist from your phone");
        LinearLayout.LayoutParams qrLp = new LinearLayout.LayoutParams(dp(108), dp(108));
        qrLp.topMargin = dp(16); left.addView(qrImage, qrLp);
        phoneAddressView = text(10, 0xFFB5C3CB, "");
        phoneAddressView.setPadding(0, dp(8), 0, 0); phoneAddressView.setTag("setup_phone_address");
        left.addView(phoneAddressView);
        left.addView(new Space(activity), new LinearLayout.LayoutParams(1, 0, 1.0f));
        stepLabel = text(11, 0xFFB5C3CB, ""); left.addView(stepLabel);
        cardLayout = column(); cardLayout.setPadding(dp(24), dp(12), dp(24), dp(12));
        GradientDrawable card = new GradientDrawable();
        card.setColor(0xFF19252C); card.setCornerRadius(dp(18));
        cardLayout.setBackground(card);
        // Width 0 with weight 1 lets the card take whatever width the two fixed columns leave.
        root.addView(cardLayout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        ScrollView optionScroll = new ScrollView(activity);
        // fillViewport stretches a short option list to the full scroll height.
        optionScroll.setFillViewport(true); optionScroll.setClipToPadding(false);
        optionList = column();
        optionScroll.addView(optionList);
        cardLayout.addView(optionScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        feedbackView = text(12, 0xFFB5C3CB, ""); feedbackView.setTag("source_feedback");
        feedbackView.setPadding(0, dp(10), 0, 0); feedbackView.setVisibility(View.GONE);
        // A polite live region makes accessibility services announce validation and progress text
        // when it changes.
        feedbackView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        cardLayout.addView(feedbackView);
        LinearLayout actions = column();
        actions.setGravity(Gravity.CENTER_VERTICAL); actions.setPadding(dp(24), 0, 0, 0);
        root.addView(actions, new LinearLayout.LayoutParams(dp(150), ViewGroup.LayoutParams.MATCH_PARENT));
        progressSpinner = new LoadingSpinnerView(activity); progressSpinner.setVisibility(View.GONE);
        actions.addView(progressSpinner, new LinearLayout.LayoutParams(dp(32), dp(32)));
        // Both buttons go through button(), which wraps their PhoneSetupTask in a
        // RunnableClickListener.
        nextButton = button("Next  ›", new PhoneSetupTask(this, 1)); nextButton.setTag("setup_next");
        LinearLayout.LayoutParams nextLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        nextLp.topMargin = dp(8); actions.addView(nextButton, nextLp);
        backButton = button("‹  Back", new PhoneSetupTask(this, 2)); backButton.setTag("setup_back");
        LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        backLp.topMargin = dp(8); actions.addView(backButton, backLp);
        TextView privacy = text(10, 0xFFB5C3CB, "Your playlist details stay on this device.");
        privacy.setPadding(dp(10), dp(18), 0, 0); actions.addView(privacy);
        setContentView(root);
        OnBackPressedDispatcher d = getOnBackPressedDispatcher();
        // Back presses are routed through the dispatcher to a CallbackRegistry that holds this
        // dialog.
        d.addCallback(new CallbackRegistry(8, this));
        // Starts on the type step; xtreamSelected is still false, so focus lands on the M3U
        // option.
        showTypeStep(false);
    }


    @Override
    public final void dismiss() {
        // The keyboard is hidden first, while the window still exists. Then the handler is cleared
        // so the expiry task cannot fire after dismissal. The field is nulled before close so
        // later readers see no server.
        hideKeyboard();
        uiHandler.removeCallbacksAndMessages(null);
        PairingServer server = qrServer; qrServer = null;
        if (server != null) server.close();
        super.dismiss();
    }

    /**
     * Each call appends a new label and then the field for id. The EditText is built only on the
     * first call for that id, so later calls reuse it with its text, hint and input type
     * unchanged.
     */
    public final void addInputField(String label, String hint, String id, int type) {
        TextView labelView = text(11, 0xFFB5C3CB, label); labelView.setPadding(dp(3), dp(9), 0, dp(4));
        optionList.addView(labelView);
        EditText field = inputFields.get(id);
        if (field == null) {
            field = new EditText(getContext()); field.setId(View.generateViewId()); field.setTag(id);
            field.setTextSize(14); field.setTextColor(0xFFFFFFFF); field.setHintTextColor(0xFF81959F);
            SpannableString hintText = new SpannableString(hint);
            // Indents only the hint by 6dp on top of the 12dp field padding.
            hintText.setSpan(new LeadingMarginSpan.Standard(dp(6)), 0, hintText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            field.setHint(hintText); field.setInputType(type);
            field.setSingleLine(true); field.setSelectAllOnFocus(true);
            // The no-extract and no-fullscreen flags stop the keyboard from taking over the screen
            // in landscape, so the form stays visible while typing.
            field.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
            field.setPadding(dp(12), 0, dp(12), 0);
            field.setBackground(new FocusRingDrawable(getContext().getResources().getDisplayMetrics().density));
            if (id.equals("playlist_name")) {
                // Only the playlist name is capped, at 60 characters.
                field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(60) });
            }
            inputFields.put(id, field);
        }
        // Fields are reused between steps, so detach from the previous parent first.
        if (field.getParent() != null) ((ViewGroup) field.getParent()).removeView(field);
        // Pressing right from any field moves focus to the Next button; this needs the generated
        // id set in button().
        field.setNextFocusRightId(nextButton.getId());
        optionList.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));
    }

    /**
     * Adds a 90dp two-line option button. A click runs SelectionTask mode 2 with the xtream flag,
     * and focus changes go to FocusFlagListener. The tag tells the two options apart.
     */
    public final void addSourceOption(String title, String subtitle, boolean xtream) {
        Button button = button(title + "\n" + subtitle, new SelectionTask(this, xtream, 2));
        button.setTag(xtream ? "setup_type_xtream" : "setup_type_m3u"); button.setTextSize(14);
        button.setOnFocusChangeListener(new FocusFlagListener(this, xtream));
        IconDrawable icon = new IconDrawable(IconType.PLAYLIST);
        icon.setBounds(0, 0, dp(22), dp(22));
        button.setCompoundDrawablesRelative(icon, null, null, null);
        button.setCompoundDrawablePadding(dp(14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(90));
        lp.topMargin = dp(12);
        optionList.addView(button, lp);
    }

    public final Button button(String label, Runnable action) {
        Button button = new Button(getContext());
        // A generated id is required so other views can name this button as a focus target.
        button.setId(View.generateViewId()); button.setAllCaps(false); button.setText(label);
        button.setTextSize(13); button.setTextColor(0xFFFFFFFF); button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Both minimum widths are zeroed, the TextView one and the View one, so the button is not
        // forced wider than its content.
        button.setPadding(dp(12), dp(8), dp(10), dp(8)); button.setMinWidth(0); button.setMinimumWidth(0);
        button.setBackground(new FocusRingDrawable(getContext().getResources().getDisplayMetrics().density));
        button.setOnClickListener(new RunnableClickListener(4, action));
        return button;
    }

    public final LinearLayout column() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. For example, at density 1.5, dp(36)
     * becomes 54 and dp(9) becomes 14 (13.5 rounded).
     */
    public final int dp(int value) { return Math.round(value * getContext().getResources().getDisplayMetrics().density); }

    public final void hideKeyboard() {
        // Uses the decor view's window token and does nothing when no window exists.
        if (getWindow() != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * When the phone server is running, it is told the attempt failed. The message then shows in
     * the error colour and focus moves to the offending field, which must already be in
     * inputFields.
     */
    public final void showError(String fieldId, String message) {
        PairingServer server = qrServer;
        if (server != null) server.setResult(false);
        feedbackView.setText(message); feedbackView.setTextColor(0xFFFFB4AB); feedbackView.setVisibility(View.VISIBLE);
        inputFields.get(fieldId).requestFocus();
    }

    /**
     * Rebuilds optionList for the chosen type. The order is a heading, then a label and field pair
     * per input, plus the show-password checkbox for Xtream. Reused fields keep text typed
     * earlier.
     */
    public final void showDetailsStep(boolean xtream) {
        xtreamSelected = xtream; detailsStep = true;
        headingView.setText(xtream ? "Xtream Codes" : "M3U playlist");
        subtitleView.setText("Add your playlist details. We’ll check the connection before saving.");
        stepLabel.setText("02  /  02     Playlist details");
        optionList.removeAllViews(); feedbackView.setVisibility(View.GONE);
        TextView heading = text(18, 0xFFFFFFFF, "Playlist details"); heading.setPadding(0, dp(6), 0, dp(6));
        optionList.addView(heading);
        addInputField("Playlist name", "e.g. Home TV", "playlist_name", InputType.TYPE_CLASS_TEXT);
        if (xtreamSelected) {
            addInputField("Server URL", "https://example.com:8080", "xtream_server", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            addInputField("Username", "Your username", "xtream_username", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            addInputField("Password", "Your password", "xtream_password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            CheckBox showPassword = new CheckBox(getContext()); showPassword.setText("Show password");
            showPassword.setTextColor(0xFFB5C3CB); showPassword.setTextSize(11); showPassword.setTag("setup_show_password");
            // Each rebuild masks the password again, which matches the new checkbox starting
            // unchecked; ToggleListener mode 0 handles later changes.
            inputFields.get("xtream_password").setTransformationMethod(PasswordTransformationMethod.getInstance());
            showPassword.setOnCheckedChangeListener(new ToggleListener(this, 0));
            optionList.addView(showPassword);
        } else {
            addInputField("Playlist URL", "https://example.com/playlist.m3u", "m3u_url", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            addInputField("Guide URL · optional", "https://example.com/guide.xml", "guide_url", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        }
        nextButton.setText("Next  ›");
        // Cancels any running card animation and puts the card fully opaque at its rest position.
        View slideTarget = cardLayout; slideTarget.animate().cancel(); slideTarget.setAlpha(1f); slideTarget.setTranslationX(0f);
        inputFields.get("playlist_name").requestFocus();
    }

    /**
     * Rebuilds the type step; the card is reset from any animation only when slide is true.
     */
    public final void showTypeStep(boolean slide) {
        hideKeyboard(); detailsStep = false;
        headingView.setText("Playlist Type");
        subtitleView.setText("Choose how you want to add your channels.");
        stepLabel.setText("01  /  02     Playlist type");
        feedbackView.setVisibility(View.GONE); optionList.removeAllViews();
        TextView heading = text(18, 0xFFFFFFFF, "Add a playlist"); heading.setPadding(0, dp(6), 0, dp(6));
        optionList.addView(heading);
        addSourceOption("M3U playlist", "A playlist URL with an optional XMLTV guide", false);
        addSourceOption("Xtream Codes", "Your provider’s server, username and password", true);
        nextButton.setText("Next  ›");
        View slideTarget = cardLayout;
        if (slide) { slideTarget.animate().cancel(); slideTarget.setAlpha(1f); slideTarget.setTranslationX(0f); }
        // Child 0 is the heading, 1 the M3U option and 2 the Xtream option. For example, pressing
        // Back from Xtream details puts focus on index 2.
        optionList.getChildAt(xtreamSelected ? 2 : 1).requestFocus();
    }

    /**
     * Validates the current type's fields and stops at the first problem via showError. Otherwise
     * it locks the form and starts loading.
     */
    public final void submit() {
        if (checkingPlaylist) return;
        TitleMatcher source;
        if (xtreamSelected) {
            // The username is trimmed both for the empty check and when sent. The password is used
            // as typed, so a password of spaces passes.
            if (fieldText("xtream_username").trim().isEmpty()) { showError("xtream_username", "Enter your username"); return; }
            if (fieldText("xtream_password").isEmpty()) { showError("xtream_password", "Enter your password"); return; }
            try {
                // Any IllegalArgumentException from building the credentials or source is shown
                // under the server field, using the exception's own message.
                XtreamCredentials credentials = new XtreamCredentials(
                        fieldText("xtream_server"), fieldText("xtream_username").trim(), fieldText("xtream_password"));
                String server = credentials.first;
                source = new TitleMatcher(fieldText("playlist_name"),
                        server + "/get.php?" + credentials.authQuery() + "&type=m3u_plus&output=ts",
                        server + "/xmltv.php?" + credentials.authQuery(), credentials);
            } catch (IllegalArgumentException e) { showError("xtream_server", e.getMessage()); return; }
        } else {
            String url = fieldText("m3u_url").trim(); String guide = fieldText("guide_url").trim();
            boolean validUrl = false;
            try {
                // URI.create throws on malformed text, and isHttpUri decides the scheme check;
                // either way validUrl stays false unless the URL passes.
                validUrl = PlaylistParser.isHttpUri(URI.create(url));
            } catch (Exception e) {
                // A malformed URL counts as invalid.
            }
            if (!validUrl) { showError("m3u_url", "Enter an HTTP or HTTPS playlist URL"); return; }
            // The guide is optional: an empty guide skips validation and is passed on as an empty
            // string.
            if (!guide.isEmpty()) {
                boolean validGuide = false;
                try {
                    validGuide = PlaylistParser.isHttpUri(URI.create(guide));
                } catch (Exception e) {
                    // A malformed URL counts as invalid.
                }
                if (!validGuide) { showError("guide_url", "Enter an HTTP or HTTPS guide URL"); return; }
            }
            // No credentials object is attached for M3U sources.
            source = new TitleMatcher(fieldText("playlist_name"), url, guide, null);
        }
        // From here the form is locked. The flag blocks resubmits, all fields and the checkbox are
        // disabled, Next is disabled, and Back is relabelled Hide.
        hideKeyboard(); checkingPlaylist = true;
        feedbackView.setText("Checking your playlist and loading channels…");
        feedbackView.setTextColor(0xFF89CC9F); feedbackView.setVisibility(View.VISIBLE);
        progressSpinner.setVisibility(View.VISIBLE);
        for (EditText input : inputFields.values()) input.setEnabled(false);
        View showPassword = optionList.findViewWithTag("setup_show_password");
        if (showPassword != null) showPassword.setEnabled(false);
        nextButton.setEnabled(false); backButton.setText("Hide");
        // The dialog-side callback, FixturesCache mode 3 holding the checkbox, is wrapped by an
        // activity-side FixturesCache mode 2. The outer one is what the background work reports
        // to.
        FixturesCache callback = new FixturesCache(this, showPassword, 3);
        MainActivity activity = host.owner;
        FixturesCache onDone = new FixturesCache(activity, callback, 2);
        // When the activity already has an update running, no work is queued; the refusal goes
        // straight to onDone.onError.
        if (activity.isUpdateRunning()) {
            onDone.showMessage("An update is already in progress.");
            return;
        }
        // The activity's flag is raised before the TaskRunnable2 (mode 8) is queued on
        // ioExecutor, so the update counts as running before the work starts.
        activity.busy = true;
        activity.showStatus("Loading playlist… You can keep watching.");
        activity.ioExecutor.execute(new TaskRunnable2(activity, onDone, source, 8));
    }

    public final TextView text(int sizeSp, int color, String value) {
        TextView view = new TextView(getContext()); view.setText(value);
        view.setTextSize(sizeSp); view.setTextColor(color); return view;
    }

    /**
     * Throws NullPointerException for an id whose field has not been created yet.
     */
    public final String fieldText(String id) { return inputFields.get(id).getText().toString(); }

    @Override
    public final void show() {
        // Window settings are applied after super.show, once the window is set up. They give an
        // opaque background, no dim, a full-screen layout, a hidden keyboard with resize on input
        // and immersive system bars.
        super.show();
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0xFF0B1219));
        window.setDimAmount(0f);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // On the type step, child 1 is the M3U option.
        optionList.getChildAt(1).requestFocus();
        ImageView qr = qrImage; TextView address = phoneAddressView;
        // The server starts once per dialog lifetime, so repeated show calls keep the existing QR
        // code.
        if (qrServer != null) return;
        try {
            qrServer = new PairingServer(getContext(), new CallbackAdapter(2, this));
            String url = qrServer.buildUrl();
            // Render the phone setup link as a QR code.
            QrMatrix matrix = QrMatrix.encode(url);
            // The bitmap is 320 by 320, and matrix.get is asked about every pixel coordinate from
            // 0 to 319 on both axes.
            Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
            for (int y=0;y<320;y++) for (int x=0;x<320;x++) bitmap.setPixel(x, y, matrix.get(x,y) ? 0xFF0B1219 : 0xFFFFFFFF);
            qr.setImageBitmap(bitmap);
            // Only the part of the URL before '#' is displayed. A URL without '#' makes substring
            // throw, which lands in the catch below.
            address.setText("Scan with your phone on the same network\n"
                    + url.substring(0, url.indexOf('#')) + "\nLink expires in 10 minutes");
            // PhoneSetupTask mode 0 runs after 10 × 60,000 ms = 600,000 ms, matching the ten
            // minutes shown on screen.
            uiHandler.postDelayed(new PhoneSetupTask(this, 0), 10 * 60_000L);
        } catch (Exception e) {
            PairingServer stale = qrServer;
            if (stale != null) stale.close();
            qrServer = null;
            qr.setVisibility(View.GONE);
            address.setText("Phone setup needs Wi-Fi or Ethernet. You can still enter your details here.");
        }
    }


}
