/*
 * Builds and runs a full-screen channel search. The constructor keeps every channel that is
 * neither selected nor hidden, along with normalized text used for matching. It loads up to ten
 * saved searches and builds the view tree: a header with Back, a search bar with a voice button,
 * recent-search chips, a status line, and a RecyclerView bound to the adapter. applyFilter rescans
 * the kept channels into results on each query and, when committing, also records history and
 * hides the keyboard. When embedded in another layout, dismiss and isShowing work from the root
 * view's parent and the dismissed flag instead of the dialog window.
 */
package tv.clear.player;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.k_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import java.util.ArrayList;

import org.json.JSONArray;

public final class StatusDialog extends Dialog {
    public static final int DEFAULT_FLAG = 0;
    public final SharedPreferences prefs;
    /**
     * channels, normalizedNames and normalizedDetails are parallel lists: index i in each refers
     * to the same channel, so they must only ever be appended together.
     */
    public final ArrayList channels = new ArrayList();
    public final ArrayList normalizedNames = new ArrayList();
    public final ArrayList normalizedDetails = new ArrayList();
    public final BitmapCache controller;
    public final MainActivityCallback provider;
    public final ActivityActionRunnable keyHandler;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final EditText queryInput;
    public final TextView statusText;
    public final RecyclerView resultsList;
    public final Button voiceButton;
    public final LinearLayout rootLayout;
    /**
     * Refilled from scratch by every applyFilter call, holding at most 100 channels; the adapter
     * is notified after each refill.
     */
    public final ArrayList results = new ArrayList();
    /**
     * Most recent search first, never more than 10 entries, since both the loader and addToHistory
     * cap it.
     */
    public final ArrayList history = new ArrayList();
    public final LinearLayout historySection;
    public final LinearLayout historyChips;
    public final MixedListAdapter adapter = new MixedListAdapter(this, 4);
    public boolean listening;
    public Runnable dismissAction = new ClassTouchRunnable(1);
    public Runnable hideAction = new SearchDialogAction(this, 0);
    public final SearchDialogAction scheduledAction = new SearchDialogAction(this, 1);
    /**
     * dismissed is set only by the embedded dismiss path and nothing here clears it, so an
     * embedded dialog reports itself as not showing for good after one dismiss.
     */
    public boolean embedded;
    public boolean dismissed;

    public StatusDialog(MainActivity owner, SharedPreferences preferences, ArrayList sourceChannels, BitmapCache artworkController, MainActivityCallback callback, ActivityActionRunnable keyController) {
        super(owner, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        this.prefs = preferences;
        this.controller = artworkController;
        this.provider = callback;
        this.keyHandler = keyController;
        int index = 0;
        for (int size = sourceChannels.size(); index < size; index++) {
            MediaItem channel = (MediaItem) sourceChannels.get(index);
            // Selected or hidden channels are left out here, so no query can ever return them.
            if (!channel.selected && !channel.hidden) {
                channels.add(channel);
                normalizedNames.add(TeamNameMatcher.normalizeText(channel.name));
                // Title and url are joined with a space, so one query word can match either field,
                // and a word can even match across the join.
                normalizedDetails.add(TeamNameMatcher.normalizeText(channel.title + " " + channel.url));
            }
        }
        try {
            // Bad JSON, or a non-string entry, lands in the empty catch; entries read before the
            // failure stay in history, and the rest are lost.
            JSONArray saved = new JSONArray(prefs.getString("search_history", "[]"));
            for (int offset = 0; offset < Math.min(10, saved.length()); offset++) {
                history.add(saved.getString(offset));
            }
        } catch (Exception e) {
        }
        rootLayout = new LinearLayout(getContext());
        LinearLayout root = rootLayout;
        root.setOrientation(1);
        rootLayout.setPadding(dp(34), dp(22), dp(34), dp(22));
        rootLayout.setBackgroundColor(-16051687);
        LinearLayout header = new LinearLayout(owner);
        header.setGravity(16);
        header.addView(createLabel(24, -1, "Search"), new LinearLayout.LayoutParams(0, dp(42), 1.0f));
        Button backButton = createButton("Back", new SearchDialogAction(this, 2));
        header.addView(backButton, new LinearLayout.LayoutParams(dp(72), dp(36)));
        rootLayout.addView(header);
        LinearLayout tools = new LinearLayout(owner);
        tools.setGravity(16);
        tools.setPadding(dp(14), 0, dp(6), 0);
        tools.setBackground(AppUtils.createRoundedBackground(-15129300, 12, owner));
        ImageView searchGlyph = new ImageView(owner);
        searchGlyph.setImageDrawable(new IconDrawable(IconType.SEARCH));
        tools.addView(searchGlyph, new LinearLayout.LayoutParams(dp(20), dp(20)));
        queryInput = new EditText(owner);
        queryInput.setTag("search_query");
        queryInput.setSingleLine(true);
        queryInput.setTextSize(15.0f);
        queryInput.setTypeface(Typeface.create("sans-serif", 0));
        queryInput.setTextColor(-1);
        queryInput.setHintTextColor(-4865077);
        queryInput.setHint("Channel, group or playlist");
        queryInput.setBackgroundColor(0);
        queryInput.setPadding(dp(14), 0, dp(12), 0);
        queryInput.setImeOptions(268435459);
        // Caps the query at 80 characters.
        queryInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        tools.addView(queryInput, new LinearLayout.LayoutParams(0, dp(52), 1.0f));
        voiceButton = createButton("Voice search", new SearchDialogAction(this, 3));
        voiceButton.setTag("voice_search");
        IconDrawable micIcon = new IconDrawable(IconType.MICROPHONE);
        micIcon.setBounds(0, 0, dp(18), dp(18));
        voiceButton.setCompoundDrawables(micIcon, null, null, null);
        voiceButton.setCompoundDrawablePadding(dp(8));
        voiceButton.setPadding(dp(10), 0, dp(10), 0);
        voiceButton.setVisibility(0);
        tools.addView(voiceButton, new LinearLayout.LayoutParams(dp(132), dp(40)));
        LinearLayout.LayoutParams toolsParams = new LinearLayout.LayoutParams(-1, dp(56));
        toolsParams.topMargin = dp(16);
        toolsParams.bottomMargin = dp(12);
        rootLayout.addView(tools, toolsParams);
        historySection = new LinearLayout(getContext());
        LinearLayout recent = historySection;
        recent.setOrientation(1);
        LinearLayout historyTitle = new LinearLayout(owner);
        historyTitle.setGravity(16);
        historyTitle.addView(createLabel(12, -4865077, "Recent searches"), new LinearLayout.LayoutParams(0, dp(34), 1.0f));
        historyTitle.addView(createButton("Clear", new SearchDialogAction(this, 4)), new LinearLayout.LayoutParams(dp(64), dp(32)));
        recent.addView(historyTitle);
        HorizontalScrollView recentScroller = new HorizontalScrollView(owner);
        recentScroller.setHorizontalScrollBarEnabled(false);
        historyChips = new LinearLayout(owner);
        recentScroller.addView(historyChips);
        recent.addView(recentScroller, new LinearLayout.LayoutParams(-1, dp(40)));
        rootLayout.addView(recent);
        statusText = createLabel(12, -4865077, "Search your playlists");
        statusText.setPadding(0, dp(10), 0, dp(10));
        rootLayout.addView(statusText);
        resultsList = new RecyclerView(owner, null);
        RecyclerView list = resultsList;
        list.setLayoutManager(new LinearLayoutManager(owner, 1, false));
        resultsList.setItemAnimator(null);
        resultsList.setAdapter(adapter);
        // Height 0 with weight 1 makes the list take whatever vertical space the rows above leave.
        rootLayout.addView(resultsList, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        setContentView(rootLayout);
        // Called only after historyChips, historySection and queryInput exist, because
        // refreshHistory reads or fills all three.
        refreshHistory();
        queryInput.setOnEditorActionListener(new EditorActionListener(0, this));
        queryInput.addTextChangedListener(new DelegatingTextWatcher(0, this));
        setOnKeyListener(new DialogKeyListener(this, keyController));
        getWindow().setVolumeControlStream(3);
        getWindow().setSoftInputMode(3);
        setOnDismissListener(new DismissListener3(4, this));
    }

    public final Button createButton(String text, Runnable action) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(12.0f);
        button.setTypeface(Typeface.create("sans-serif", 0));
        button.setTextColor(-1);
        button.setPadding(dp(12), 0, dp(12), 0);
        button.setGravity(17);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setBackground(new FocusRingDrawable(getContext().getResources().getDisplayMetrics().density));
        button.setStateListAnimator(null);
        button.setOnClickListener(new RunnableClickListener(5, action));
        return button;
    }

    /**
     * Converts dp to pixels and rounds; at density 1.5, dp(34) = round(51.0) = 51 and dp(22) = 33.
     */
    public final int dp(int size) {
        return Math.round(size * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * commit is true for a submitted search and false for live filtering. An empty query, or one
     * that normalizes to empty, leaves matches false for every channel, so results ends up empty.
     */
    public final void applyFilter(boolean commit) {
        String query = queryInput.getText().toString().trim();
        String needle = TeamNameMatcher.normalizeText(query);
        if (commit) {
            addToHistory(query);
        }
        results.clear();
        int index = 0;
        int matchCount = 0;
        while (index < channels.size()) {
            boolean matches = !needle.isEmpty();
            if (matches) {
                // Every search word has to appear in the channel's name or details
                String haystack = normalizedNames.get(index) + " " + normalizedDetails.get(index);
                // Splits on runs of spaces. A needle starting with a space yields an empty first
                // part, which contains() always accepts, so only the remaining words decide the
                // match.
                for (String part : needle.split(" +")) {
                    if (!haystack.contains(part)) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    // matchCount counts every match while results stops at 100. With 250 matches,
                    // the status reads "250 channels · showing the first 100" but only 100 rows
                    // are listed.
                    matchCount++;
                    if (results.size() < 100) {
                        results.add(channels.get(index));
                    }
                }
            }
            index++;
        }
        statusText.setText(query.isEmpty() ? "Find a channel by name, group or playlist" : matchCount == 0 ? "No channels found" : matchCount + " channel" + (matchCount == 1 ? "" : "s") + (matchCount > 100 ? " \u00b7 showing the first 100" : ""));
        // Same rule as in refreshHistory: recent searches show only while the query box is empty
        // and history has entries.
        historySection.setVisibility(query.isEmpty() && !history.isEmpty() ? 0 : 8);
        adapter.notifyDataSetChanged();
        if (commit) {
            ((InputMethodManager) getContext().getSystemService("input_method")).hideSoftInputFromWindow(queryInput.getWindowToken(), 0);
            // Posted to the list instead of run now, so it runs after this call and the
            // data-change notification have returned.
            resultsList.post(new SearchDialogAction(this, 5));
        }
    }

    /**
     * Returns early once the dialog is not showing. It focuses the item view of whatever holder
     * findViewHolderForAdapterPosition(0) returns; when there is none, it schedules a retry
     * through k_2 on the next animation frame, but only while position is below 4 and results is
     * non-empty.
     */
    public final void focusResult(int position) {
        if (!isShowing()) {
            return;
        }
        RecyclerView.ViewHolder holder = resultsList.findViewHolderForAdapterPosition(0);
        if (holder != null) {
            holder.itemView.requestFocus();
        } else if (position < 4 && !results.isEmpty()) {
            resultsList.postOnAnimation(new k_2(this, position, 5));
        }
    }

    @Override
    public final void dismiss() {
        if (embedded) {
            // Embedded in another layout: detach the view instead of closing the window
            dismissed = true;
            dismissAction.run();
            mainHandler.removeCallbacksAndMessages(null);
            View embeddedRoot = rootLayout;
            if (embeddedRoot.getParent() != null) {
                ((ViewGroup) embeddedRoot.getParent()).removeView(embeddedRoot);
            }
            return;
        }
        super.dismiss();
    }

    /**
     * Empty queries are ignored. An existing entry is moved to the front instead of duplicated:
     * with [a, b, c], adding b gives [b, a, c]. The list is trimmed to 10, written to prefs as a
     * JSON array under search_history with apply(), and the chips are then rebuilt.
     */
    public final void addToHistory(String query) {
        if (query.isEmpty()) {
            return;
        }
        history.remove(query);
        history.add(0, query);
        while (history.size() > 10) {
            history.remove(history.size() - 1);
        }
        prefs.edit().putString("search_history", new JSONArray(history).toString()).apply();
        refreshHistory();
    }

    /**
     * Rebuilds all chips from scratch, one per history entry in list order, so the newest search
     * is leftmost. It iterates over a copy of history.
     */
    public final void refreshHistory() {
        int visibility;
        historyChips.removeAllViews();
        LinearLayout linearLayout = historySection;
        if (queryInput.getText().length() == 0 && !history.isEmpty()) {
            visibility = 0;
        } else {
            visibility = 8;
        }
        linearLayout.setVisibility(visibility);
        for (Object item : new ArrayList(history)) {
            final String term = (String) item;
            Button chip = createButton(term, new TaskRunner(this, term, 19));
            chip.setPadding(dp(18), 0, dp(18), 0);
            StateListDrawable background = new StateListDrawable();
            // The focused state is added before the empty state set because StateListDrawable uses
            // the first matching entry, and the empty set matches every state; the ColorStateList
            // below follows the same order.
            background.addState(new int[]{android.R.attr.state_focused}, AppUtils.createRoundedBackground(-7746401, 10, getContext()));
            background.addState(new int[0], AppUtils.createRoundedBackground(-15129300, 10, getContext()));
            chip.setBackground(background);
            chip.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_focused}, new int[0]}, new int[]{-16051687, -1}));
            chip.setMaxLines(1);
            chip.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(36));
            params.rightMargin = dp(8);
            historyChips.addView(chip, params);
        }
    }

    public final TextView createLabel(int size, int color, String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextSize(size);
        label.setTextColor(color);
        label.setTypeface(Typeface.create("sans-serif", 0));
        return label;
    }

    /**
     * Keeps the listening flag, the voice button label and the status line in step; callers pass
     * the status message to show.
     */
    public final void setListening(String status, boolean active) {
        listening = active;
        voiceButton.setText(active ? "Stop listening" : "Voice search");
        statusText.setText(status);
    }

    @Override
    public final boolean isShowing() {
        if (embedded) {
            // An embedded dialog counts as showing only when it has not been dismissed and its
            // root view is still attached to a parent.
            return (dismissed || rootLayout == null || rootLayout.getParent() == null) ? false : true;
        }
        return super.isShowing();
    }

    @Override
    public final void show() {
        // Window animations are turned off after super.show(), and then the query box takes focus.
        super.show();
        getWindow().setWindowAnimations(0);
        queryInput.requestFocus();
    }
}
