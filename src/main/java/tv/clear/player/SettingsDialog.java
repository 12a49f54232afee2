/*
 * Builds a right-aligned dialog of button rows that moves through a two-level menu: with no
 * section chosen it lists the section names, and choosing one shows that section's ActionItems.
 * All views are created once in the constructor. rebuildRows clears and refills rowContainer and
 * recomputes the title and subtitle from headerProvider, subtitleOverride, showingDetail and
 * currentSection. show sizes and places the window and then rebuilds, so makeRounded must run
 * before show for the compact rounded layout to apply. Row labels are read from suppliers each
 * time, which lets onWindowFocusChanged refresh them in place.
 */
package tv.clear.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class SettingsDialog extends ComponentDialog {
    public final String title;
    /**
     * Maps each section name to its actions; insertion order fixes the order of the section list
     * and the index given to each section row.
     */
    public final LinkedHashMap<String, List<ActionItem>> sections;
    public final LinearLayout container;
    public final TextView titleView;
    public final TextView subtitleView;
    /**
     * Holds only the rows. It sits in a ScrollView with height 0 and weight 1, so it takes the
     * space left under the title and subtitle.
     */
    public final LinearLayout rowContainer;
    public boolean rounded;
    /**
     * Honoured only when rounded is set and the dialog is showing; then rebuildRows resizes the
     * window to fit the row count.
     */
    public boolean resizeOnShow;
    public AudioSummaryProvider headerProvider;
    public ShiftConsumer closeAction;
    public String subtitleOverride = "";
    /**
     * When true the subtitle shows the detail hint and the title uses the dialog title rather than
     * the section name.
     */
    public boolean showingDetail = false;
    /**
     * Null means the section list is shown; otherwise it must be a key of sections, because
     * rebuildRows reads its list without a null check.
     */
    public String currentSection = null;
    public int selectedIndex = 0;

    public SettingsDialog(Context context, String title, LinkedHashMap<String, List<ActionItem>> sections) {
        super(context);
        this.title = title; this.sections = sections;
        requestWindowFeature(1); // FEATURE_NO_TITLE
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(20), dp(22), dp(20), dp(16));
        container.setBackgroundColor(0xff19252c);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE); titleView.setTextSize(20);
        container.addView(titleView);
        subtitleView = new TextView(context);
        subtitleView.setTextSize(10); subtitleView.setTextColor(0xffb5c3cb);
        subtitleView.setPadding(0, dp(6), 0, dp(12));
        container.addView(subtitleView);
        ScrollView scroll = new ScrollView(context);
        rowContainer = new LinearLayout(context);
        rowContainer.setOrientation(LinearLayout.VERTICAL);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(rowContainer);
        container.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(container);
        getOnBackPressedDispatcher().addCallback(new CallbackRegistry(12, this));
        setOnKeyListener(new DialogKeyListener(this, 1));
    }

    /**
     * Converts dp to pixels with rounding: at density 2.0 dp(20) is 40, and at 1.5 dp(22) is 33.
     */
    public int dp(int v) { return Math.round(v * getContext().getResources().getDisplayMetrics().density); }

    /**
     * Call before show, since show reads rounded to choose gravity, margin, dim and size.
     */
    public void makeRounded() {
        rounded = true;
        container.setBackground(AppUtils.createRoundedBackground(0xdc19252c, 18, getContext()));
        container.setClipToOutline(true);
    }

    public void rebuildRows(int fallbackIndex) {
        rowContainer.removeAllViews();
        // headerProvider overrides everything. Otherwise detail mode shows title, a chosen section
        // shows its name, and the top level shows title.
        CharSequence headerTitle = headerProvider != null ? (CharSequence) headerProvider.get() : (showingDetail ? title : (currentSection != null ? currentSection : title));
        titleView.setText(headerTitle);
        String subtitle = !subtitleOverride.isEmpty() ? subtitleOverride : (showingDetail ? "Back to return" :
                currentSection == null ? "Choose a section · Back to close" : "Settings  /  " + currentSection + " · Back to sections");
        subtitleView.setText(subtitle);
        // At the top level a fresh list is filled with one row per section; inside a section the
        // stored list is used as is and not changed.
        List<ActionItem> items = currentSection == null ? new ArrayList<>() : sections.get(currentSection);
        if (currentSection == null) {
            int i = 0;
            for (String section : sections.keySet()) {
                items.add(new ActionItem(section + "  ›", new androidx.activity.l_2(this, i, section, 9)));
                i++;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            ActionItem item = items.get(i);
            Button row = new Button(getContext());
            row.setTag("panel_row_" + i);
            row.setAllCaps(false);
            row.setTextSize(13);
            row.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            row.setTextColor(Color.WHITE);
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(6), dp(10), dp(6));
            row.setMinHeight(dp(40));
            row.setMinimumHeight(dp(40));
            row.setText((String) item.label.get());
            row.setBackground(new FocusRingDrawable(getContext().getResources().getDisplayMetrics().density));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = dp(5);
            rowContainer.addView(row, lp);
            row.setOnClickListener(new ButtonTextClickListener(this, item, row));
        }
        // Height grows 45 dp per row plus 112 dp for the header, capped at screen height minus 32
        // dp. For example, 4 rows give dp(292), which is 584 px at density 2, unless the screen is
        // under 648 px tall.
        if (rounded && resizeOnShow && isShowing()) {
            int maxHeight = getContext().getResources().getDisplayMetrics().heightPixels - dp(32);
            int height = Math.min(maxHeight, dp(112 + rowContainer.getChildCount() * 45));
            getWindow().setLayout(dp(330), height);
        }
        // Focus is clamped to the last row, so a fallbackIndex past the end still lands on a row;
        // with no rows, focus is left as it was.
        if (rowContainer.getChildCount() > 0) {
            ((View) rowContainer.getChildAt(Math.min(fallbackIndex, rowContainer.getChildCount() - 1))).requestFocus();
        }
    }

    /**
     * showingDetail is set before show, but show rebuilds with the old section, so the rows are
     * rebuilt again once currentSection is set.
     */
    public void openSection(String section) {
        showingDetail = true;
        show();
        currentSection = section; rebuildRows(0);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Refresh row labels when the dialog regains focus.
        if (hasFocus && currentSection != null) {
            List<ActionItem> items = sections.get(currentSection);
            if (items == null) return;
            for (int i = 0; i < Math.min(rowContainer.getChildCount(), items.size()); i++) {
                Button row = (Button) rowContainer.getChildAt(i);
                row.setText((CharSequence) items.get(i).label.get());
            }
        }
    }

    @Override public void show() {
        super.show();
        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // The rounded panel leaves the background undimmed, while the plain panel dims it to 55%.
        window.setDimAmount(rounded ? 0f : 0.55f);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(rounded ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.END);
        if (rounded) { WindowManager.LayoutParams a = window.getAttributes(); a.horizontalMargin = 0.02f; window.setAttributes(a); }
        int width = dp(rounded ? 330 : 350);
        // -1 is MATCH_PARENT, so the plain panel fills the screen height; the rounded one is at
        // most 390 dp and leaves at least 48 dp of screen.
        int height = rounded ? Math.min(dp(390), getContext().getResources().getDisplayMetrics().heightPixels - dp(48)) : -1;
        window.setLayout(width, height);
        // Runs after setLayout, so when rounded and resizeOnShow are both set, the size chosen in
        // rebuildRows replaces the one set just above.
        rebuildRows(0);
    }
}
