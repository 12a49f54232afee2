/*
 * Adapts one list API to the row data of six dialog types, and the dialog passed in fixes which
 * branch every method takes. Each method switches on kind, casts source to the matching dialog and
 * reads that dialog's public lists and flags directly. onCreateViewHolder builds a row shell and
 * onBindViewHolder fills it from the same list that getItemCount measured. For recordings,
 * getItemViewType tells header strings apart from items, and the type it returns comes back as
 * onCreateViewHolder's view type. getItemId hashes each row's key so the list can track rows
 * across changes.
 */
package tv.clear.player;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ui.PaneClickListener;

import helpers.StringBuilderHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Adapter shared by several dialogs; {@code kind} selects whose rows are shown
 * (0 channels, 1 groups, 2 retention values, 3 guide groups, 4 search results,
 * anything else recordings).
 */
public final class MixedListAdapter extends RecyclerView.Adapter {
    /**
     * The owning dialog, held as a plain Dialog and cast back to its concrete type in every
     * method; the cast chosen depends only on kind.
     */
    public final Dialog source;
    /**
     * Fixed at construction and never changed, so a given adapter always reads the same dialog's
     * data through the same branch.
     */
    public final int kind;

    /**
     * Kind 0 and kind 1 are tied to their dialog type by the constructor signature, so the cast in
     * getItemCount cannot fail for them.
     */
    public MixedListAdapter(ChannelManagerDialog dialog) {
        kind = 0;
        this.source = dialog;
        super.setHasStableIds(true);
    }

    public MixedListAdapter(GroupManagerDialog dialog) {
        kind = 1;
        this.source = dialog;
        super.setHasStableIds(true);
    }

    /**
     * The caller must pair namespace with a matching dialog: 2 needs a RetentionPickerDialog, 3 a
     * ChannelGuideDialog, 4 a SearchDialog and any other value a RecordingsDialog, or the first
     * cast throws ClassCastException.
     */
    public MixedListAdapter(Dialog dialog, int namespace) {
        kind = namespace;
        this.source = dialog;
    }

    /**
     * Each count is read live from the dialog, so the dialog must notify the adapter after
     * changing these lists or flags, since positions are resolved against the same list here and
     * in onBindViewHolder.
     */
    @Override
    public final int getItemCount() {
        switch (kind) {
            case 0:
                return ((ChannelManagerDialog) source).names.size();
            case 1:
                return ((GroupManagerDialog) source).groups.size();
            case 2:
                // Values run from 0 to maxValue inclusive, and the row position is itself the
                // value; for example, maxValue 24 gives 25 buttons showing 0 to 24.
                return ((RetentionPickerDialog) source).maxValue + 1;
            case 3:
                return ((ChannelGuideDialog) source).groupRows.size();
            case 4:
                return ((StatusDialog) source).results.size();
            default: {
                // recordingsMode picks which list backs the rows, and the same choice is repeated
                // in onBindViewHolder and getItemId so that a position means the same row in all
                // three.
                RecordingsDialog recordingsDialog = (RecordingsDialog) source;
                return (recordingsDialog.recordingsMode
                        ? recordingsDialog.visibleRows
                        : recordingsDialog.allItems).size();
            }
        }
    }

    /**
     * Every call replaces the row's listeners, so a recycled view never keeps a listener bound to
     * its previous item; text, checked state, alpha and descriptions are likewise reset on each
     * bind.
     */
    @Override
    public final void onBindViewHolder(
            final RecyclerView.ViewHolder viewHolderBase, final int position) {
        switch (kind) {
            case 0: {
                ToggleRowHolder toggleRowHolder = (ToggleRowHolder) viewHolderBase;
                ChannelManagerDialog channelManagerDialog = (ChannelManagerDialog) source;
                ArrayList<MediaItem> arrayList = channelManagerDialog.names;
                HashSet<String> hashSet = channelManagerDialog.selected;
                MediaItem mediaItem = ((MediaItem) arrayList.get(position));
                TextView textView = toggleRowHolder.title;
                View view = toggleRowHolder.itemView;

                String name = mediaItem.name;
                String id = mediaItem.id;
                StringBuilder sb = new StringBuilder();

                // Status suffixes appear only outside showOnly mode; in showOnly mode the switch
                // alone shows the state.
                String suffix = "";
                if (!channelManagerDialog.showOnly) {
                    String favouriteSuffix = mediaItem.favorite ? " · Favourite" : "";
                    if (mediaItem.selected) {
                        suffix = " · Hidden";
                    }
                    // The favourite part always comes first: a favourite hidden channel named
                    // "News" shows "News · Favourite · Hidden", and a hidden non-favourite shows
                    // "News · Hidden".
                    suffix = favouriteSuffix.concat(suffix);
                }
                textView.setText(sb.append(name).append(suffix).toString());
                // In showOnly mode a checked switch means visible, so it is the inverse of
                // mediaItem.selected; otherwise the checkbox mirrors membership of the item's id
                // in the dialog's selected set.
                toggleRowHolder.toggle.setChecked(
                        channelManagerDialog.showOnly ? !mediaItem.selected
                                : hashSet.contains(id));

                // Rows dim to 60% opacity while the dialog's saving flag is set, and return to
                // full opacity on the next bind after it clears.
                view.setAlpha(channelManagerDialog.saving ? 0.6f : 1.0f);
                sb = new StringBuilder();

                // The spoken description reports the same state as the toggle: visible or hidden
                // in showOnly mode, otherwise ", selected" or nothing at all.
                sb.append(mediaItem.name);
                if (channelManagerDialog.showOnly) {
                    sb.append(mediaItem.selected ? ", hidden" : ", visible");
                } else {
                    sb.append(hashSet.contains(id) ? ", selected" : "");
                }
                view.setContentDescription(sb.toString());
                view.setOnKeyListener(new KeyHandler(0, this));
                view.setOnClickListener(
                        new ActionClickListener(this, toggleRowHolder, 2));
            }
            break;
            case 1: {
                SwitchRowHolder switchRowHolder = (SwitchRowHolder) viewHolderBase;
                GroupManagerDialog groupManagerDialog = (GroupManagerDialog) source;
                ChannelGroup channelGroup = ((ChannelGroup) groupManagerDialog.groups.get(
                        position));
                TextView textView = switchRowHolder.title;
                View view = switchRowHolder.itemView;

                // In reorder mode, the focused row is prefixed with an arrow and every other row
                // with its 1-based position, so position 2 reads "3  Sports"; the channel count
                // goes on a second line.
                textView.setText(new StringBuilder().append(
                        groupManagerDialog.reorderMode ?
                                (groupManagerDialog.focusedIndex
                                        == position ? "↕  " : (position + 1) + "  ") :
                                "").append(channelGroup.name)
                        .append("\n").append(channelGroup.count)
                        .append(" channels").toString());

                // A checked switch means the group is shown, the inverse of the hidden flag.
                switchRowHolder.toggle.setChecked(!channelGroup.hidden);

                // The ", moving" part of the description below uses the same focusedIndex test as
                // the arrow prefix, so the screen reader and the label always agree.
                view.setAlpha(groupManagerDialog.saving ? 0.6f : 1.0f);
                view.setContentDescription(new StringBuilder().append(
                        channelGroup.name).append(
                        channelGroup.hidden ? ", hidden" : ", visible").append(
                        groupManagerDialog.reorderMode && groupManagerDialog.focusedIndex
                                == position ? ", moving" : "").toString());
                view.setOnClickListener(
                        new ActionClickListener(this, switchRowHolder, 3));
                view.setOnKeyListener(new KeyHandler(1, this));
            }
            break;
            case 2: {
                ButtonHolder buttonHolder = (ButtonHolder) viewHolderBase;
                String unit = ((RetentionPickerDialog) source).unit;
                Button button = buttonHolder.button;

                // Only the zero entry in the "hours" unit is labelled "Off"; zero in any other
                // unit shows "0", and all other positions show their number.
                button.setText(
                        (position == 0 && unit.equals("hours")) ? "Off"
                                : Integer.toString(position));
                // The description always uses the number and unit, so the "Off" button is read as
                // "0 hours".
                button.setContentDescription(new StringBuilder().append(position)
                        .append(" ")
                        .append(unit).toString());
                button.setOnClickListener(
                        new PaneClickListener(this, position, 4));
                button.setOnKeyListener(new KeyHandler2(this, position, 2));
                button.setOnFocusChangeListener(
                        new FocusListener(this, position, 1));
            }
            break;
            case 3: {
                ButtonHolder buttonHolder2 = (ButtonHolder) viewHolderBase;
                Option option = (Option) ((ChannelGuideDialog) source).groupRows.get(
                        position);
                Button button = buttonHolder2.button;

                button.setText(option.label);
                // Passing a null typeface with NORMAL resets any bold style a recycled button may
                // have received while it showed another option.
                button.setTypeface(null, Typeface.NORMAL);
                button.setOnFocusChangeListener(
                        new FocusChangeHandler2(this, buttonHolder2, option, 1));
                button.setOnClickListener(
                        new ActionClickListener(this, option, 6));
                button.setOnKeyListener(new KeyHandler(4, this));
            }
            break;
            case 4: {
                GuideRowHolder guideRowHolder = (GuideRowHolder) viewHolderBase;
                MediaItem mediaItem = ((MediaItem) ((StatusDialog) source).results.get(
                        position));
                // The artwork view gets the whole item, while the two labels only get text fields
                // from it.
                guideRowHolder.row.setItem(mediaItem);
                guideRowHolder.titleView.setText(mediaItem.name);
                TextView textView = guideRowHolder.subtitleView;
                String title = mediaItem.title;
                String url = mediaItem.url;

                // Title and url are joined as they stand, so a null field shows up as the text
                // "null".
                textView.setText(title + " · " + url);
                guideRowHolder.itemView.setContentDescription(new StringBuilder().append(
                        mediaItem.name).append(", ").append(mediaItem.title).append(
                        ", ").append(url).toString());
                guideRowHolder.itemView.setOnClickListener(
                        new ActionClickListener(this, mediaItem, 7));
            }
            break;
            default: {
                PlaybackRowHolder playbackRowHolder = (PlaybackRowHolder) viewHolderBase;
                TextView textView = playbackRowHolder.titleView;
                RecordingsDialog recordingsDialog = (RecordingsDialog) source;
                Object obj = (recordingsDialog.recordingsMode
                        ? recordingsDialog.visibleRows
                        : recordingsDialog.allItems).get(
                        position);
                // String entries are day headers; only the title text is set, and break leaves the
                // switch before any recording field is touched.
                if (obj instanceof String) {
                    textView.setText((String) obj);
                    break;
                }
                MediaItem2 mediaItem2 = (MediaItem2) obj;

                boolean isRecording = mediaItem2.type.equals("recording");

                // Only finished recordings can be deleted from the row
                boolean showDelete = isRecording &&
                        !RecordingScheduler.isActiveState(mediaItem2.backdropUrl);

                String backdropUrl = mediaItem2.backdropUrl;
                // Combined with the check above, the delete button shows only for a "recording"
                // that is neither active nor "scheduled"; every other row type keeps it hidden.
                showDelete = showDelete && !backdropUrl.equals("scheduled");

                int deleteVisibility = showDelete ? View.VISIBLE : View.GONE;

                View deleteButton = playbackRowHolder.button;
                TextView channelText = playbackRowHolder.timeView;

                ArtworkView2 artworkView2 = playbackRowHolder.details;
                ProgressBar progressBar = playbackRowHolder.progressBar;
                View rowView = playbackRowHolder.itemView;

                deleteButton.setVisibility(deleteVisibility);

                // The tag holds the recording's id behind a fixed prefix, so the button can be
                // found again for a given recording.
                deleteButton.setTag("recording_delete:" + mediaItem2.id);

                deleteButton.setContentDescription(
                        new StringBuilder().append("Delete ").append(
                                mediaItem2.streamUrl).toString());
                deleteButton.setOnClickListener(
                        new RecordingClickListener(this, mediaItem2, 0));
                deleteButton.setOnFocusChangeListener(
                        new FocusSelectListener(this, mediaItem2, 0));

                deleteButton.setOnKeyListener(
                        new KeyNavigationListener(this, playbackRowHolder, 0));

                // streamUrl is used as the row title, and the delete button's description above
                // names the same value.
                textView.setText(mediaItem2.streamUrl);
                StringBuilder timeRangeString = new StringBuilder();
                // backdropUrl is read here as a state string ("scheduled", or an active state as
                // judged by RecordingScheduler), not as an image address.
                boolean scheduled = mediaItem2.backdropUrl.equals("scheduled");

                boolean active = RecordingScheduler.isActiveState(mediaItem2.backdropUrl);

                String startTimeStr = DateFormat.format("h:mm a",
                        mediaItem2.startTime).toString();

                // Finished recordings show their start time and, when duration is positive, the
                // length; scheduled or active ones show a start–end range tagged " · Recording" if
                // active, otherwise " · Upcoming".
                if (!scheduled && !active) {
                    if (mediaItem2.duration > 0) {
                        timeRangeString = new StringBuilder(
                                startTimeStr + " · " + AppUtils.formatDuration(
                                        mediaItem2.duration));
                    } else {
                        timeRangeString = new StringBuilder(startTimeStr);
                    }
                } else {
                    // For example, an active recording from 8:00 PM to 9:00 PM reads "8:00 PM –
                    // 9:00 PM · Recording".
                    timeRangeString = new StringBuilder(startTimeStr + " – " +
                            DateFormat.format("h:mm a", mediaItem2.endTime) +
                            (active ? " · Recording" : " · Upcoming"));
                }
                // The background is a FocusRingDrawable only on rows built for view type 0, so
                // header rows skip this step.
                if (rowView.getBackground() instanceof FocusRingDrawable) {
                    FocusRingDrawable focusRingDrawable = (FocusRingDrawable) rowView.getBackground();

                    boolean isActive = RecordingScheduler.isActiveState(
                            mediaItem2.backdropUrl);
                    // The drawable is invalidated only when its selected flag actually changes, so
                    // rebinding an unchanged row does not force a redraw.
                    if (focusRingDrawable.selected != isActive) {
                        focusRingDrawable.selected = isActive;
                        focusRingDrawable.invalidateSelf();
                    }
                }
                TextView subtitleText = playbackRowHolder.subtitleView;

                String formattedString;
                // The subtitle is chosen by type in this order: VOD types show watched time,
                // "channel" shows catch-up days taken from duration, any other non-recording type
                // shows its start–end range, and recordings use the string built above.
                if (PlaybackRequests.isVodType(mediaItem2.type)) {
                    formattedString = AppUtils.formatDuration(
                            mediaItem2.watchedMs) + " watched";
                } else if (mediaItem2.type.equals("channel")) {
                    formattedString = StringBuilderHelper.appendCount(new StringBuilder(),
                            mediaItem2.duration, " days catch-up");
                } else if (!mediaItem2.type.equals("recording")) {
                    formattedString = DateFormat.format("h:mm a", mediaItem2.startTime) +
                            " – " + DateFormat.format("h:mm a", mediaItem2.endTime);
                } else {
                    formattedString = timeRangeString.toString();
                }
                subtitleText.setText(formattedString);

                // INVISIBLE rather than GONE keeps the bar's 2dp slot, so row height does not
                // change between watched and unwatched items.
                progressBar.setVisibility(
                        mediaItem2.watchedMs > 0 ? View.VISIBLE : View.INVISIBLE);
                // Progress is watchedMs per duration scaled to the bar's maximum of 1000, so 30000
                // watched of 120000 gives 250, a quarter bar; Math.max keeps a zero duration from
                // dividing by zero.
                progressBar.setProgress((int) (mediaItem2.watchedMs * 1000L /
                        Math.max(1L, mediaItem2.duration)));
                // The channel is found by sourceId; when no channel matches, the artwork is hidden
                // and the label falls back to "Saved recording".
                MediaItem channel = (MediaItem) recordingsDialog.channelsById.get(
                        mediaItem2.sourceId);
                artworkView2.setVisibility(
                        channel != null ? View.VISIBLE : View.GONE);
                // The channel label is shown only in recordings mode, but its text is still set in
                // both modes.
                channelText.setVisibility(
                        recordingsDialog.recordingsMode ? View.VISIBLE : View.GONE);
                if (channel != null) {
                    artworkView2.setItem(channel);
                }
                if (channel == null) {
                    formattedString = "Saved recording";
                } else {
                    formattedString = channel.name;
                }
                channelText.setText(formattedString);

                // The row and its delete button share listener classes and are told apart by the
                // trailing 0 or 1, so the two must keep different values.
                rowView.setOnFocusChangeListener(
                        new FocusSelectListener(this, mediaItem2, 1));

                rowView.setOnClickListener(
                        new RecordingClickListener(this, mediaItem2, 1));

                rowView.setOnLongClickListener(
                        new LongClickHandler(this, mediaItem2, 1));

                rowView.setOnKeyListener(
                        new KeyNavigationListener(this, playbackRowHolder, 1));
            }
            break;
        }
    }

    /**
     * The view type i comes from getItemViewType and matters only in the recordings branch; the
     * other kinds build one row shape each.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup viewGroup, int i) {
        switch (kind) {
            case 0: {
                ChannelManagerDialog channelManagerDialog = (ChannelManagerDialog) source;
                LinearLayout linearLayout = new LinearLayout(
                        channelManagerDialog.getContext());

                linearLayout.setGravity(16);
                linearLayout.setFocusable(true);
                linearLayout.setClickable(true);
                linearLayout.setPadding(channelManagerDialog.dp(10), 0,
                        channelManagerDialog.dp(10), 0);
                linearLayout.setBackground(new FocusRingDrawable(
                        channelManagerDialog.getContext().getResources().getDisplayMetrics().density));
                linearLayout.setLayoutParams(new RecyclerView.LayoutParams(-1,
                        channelManagerDialog.dp(44)));

                // Text gets the weighted zero-width slot so it takes all space left after the
                // toggle on the right.
                TextView textView = channelManagerDialog.makeText("", 12);
                linearLayout.addView(textView,
                        new LinearLayout.LayoutParams(0, -2, 1.0f));
                CompoundButton compoundButton;
                // Whether the row uses a switch or a checkbox is fixed when the holder is created;
                // bind only sets checked state, so showOnly is expected not to change while
                // holders are reused.
                if (channelManagerDialog.showOnly) {
                    compoundButton = new Switch(
                            channelManagerDialog.getContext());
                } else {
                    compoundButton = new CheckBox(
                            channelManagerDialog.getContext());
                }
                // The toggle cannot take focus or clicks itself, so key and click events reach the
                // row's own listeners set during bind.
                compoundButton.setFocusable(false);
                compoundButton.setClickable(false);
                compoundButton.setButtonTintList(ColorStateList.valueOf(-7746401));
                if (compoundButton instanceof Switch) {
                    Switch switchView = (Switch) compoundButton;
                    switchView.setThumbTintList(ColorStateList.valueOf(-1));
                    switchView.setTrackTintList(new ColorStateList(new int[][]{
                            new int[]{16842912},
                            new int[0]
                    }, new int[]{-7746401, -12429729}));
                }
                linearLayout.addView(compoundButton);
                return new ToggleRowHolder(linearLayout, textView, compoundButton);
            }
            case 1: {
                GroupManagerDialog groupManagerDialog = (GroupManagerDialog) source;
                LinearLayout linearLayout = new LinearLayout(
                        groupManagerDialog.getContext());
                linearLayout.setGravity(16);
                linearLayout.setFocusable(true);
                linearLayout.setClickable(true);
                linearLayout.setPadding(groupManagerDialog.dp(10), 0,
                        groupManagerDialog.dp(10), 0);
                linearLayout.setBackground(new FocusRingDrawable(
                        groupManagerDialog.getContext().getResources().getDisplayMetrics().density));
                linearLayout.setLayoutParams(new RecyclerView.LayoutParams(-1,
                        groupManagerDialog.dp(48)));

                // This layout repeats the channel row shell, but it always uses a switch and is
                // 48dp tall instead of 44dp.
                TextView textView = groupManagerDialog
                        .createTextView("", 12);
                linearLayout.addView(textView,
                        new LinearLayout.LayoutParams(0, -2, 1.0f));
                Switch groupToggle = new Switch(
                        groupManagerDialog.getContext());
                groupToggle.setFocusable(false);
                groupToggle.setClickable(false);
                groupToggle.setShowText(false);
                groupToggle.setThumbTintList(ColorStateList.valueOf(-1));
                groupToggle.setTrackTintList(new ColorStateList(new int[][]{
                        new int[]{16842912},
                        new int[0]
                }, new int[]{-7746401, -12429729}));
                // Visibility follows reorderMode only at creation; onBindViewHolder never changes
                // it, so holders made before a mode change keep their old visibility.
                groupToggle.setVisibility(groupManagerDialog.reorderMode ? View.GONE : View.VISIBLE);
                linearLayout.addView(groupToggle);
                return new SwitchRowHolder(linearLayout, textView, groupToggle);
            }
            case 2: {
                RetentionPickerDialog retentionPickerDialog = (RetentionPickerDialog) source;
                // Listeners passed at creation do nothing here; bind installs the real click, key
                // and focus listeners for each position.
                Button button = AppUtils.createActionButton(
                        retentionPickerDialog.getContext(), "",
                        new ClassTouchRunnable(0));
                button.setTextSize(18.0f);
                button.setGravity(17);
                RecyclerView.LayoutParams layoutParamsBase = new RecyclerView.LayoutParams(retentionPickerDialog.dp(56),
                        retentionPickerDialog.dp(48));
                layoutParamsBase.setMargins(retentionPickerDialog.dp(2),
                        retentionPickerDialog.dp(2),
                        retentionPickerDialog.dp(2),
                        retentionPickerDialog.dp(2));
                button.setLayoutParams(layoutParamsBase);
                return new ButtonHolder(button);
            }
            case 3: {
                ChannelGuideDialog channelGuideDialog = (ChannelGuideDialog) source;
                Button button = AppUtils.createActionButton(
                        channelGuideDialog.getContext(), "", new ClassTouchRunnable(0));
                button.setTextSize(13.0f);
                button.setGravity(8388627);
                button.setLayoutParams(new RecyclerView.LayoutParams(-1,
                        channelGuideDialog.dp(36)));
                return new ButtonHolder(button);
            }
            case 4: {
                StatusDialog searchDialog = (StatusDialog) source;
                LinearLayout linearLayout = new LinearLayout(
                        searchDialog.getContext());

                linearLayout.setGravity(16);
                linearLayout.setPadding(searchDialog.dp(10), searchDialog.dp(4),
                        searchDialog.dp(10), searchDialog.dp(4));
                linearLayout.setFocusable(true);
                // Unlike the channel and group rows, search rows can also take focus in touch
                // mode.
                linearLayout.setFocusableInTouchMode(true);
                linearLayout.setClickable(true);
                linearLayout.setBackground(new FocusRingDrawable(
                        searchDialog.getContext().getResources().getDisplayMetrics().density));
                linearLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, searchDialog.dp(54)));
                // The artwork view is built with the dialog's controller and later filled by
                // setItem during bind.
                ArtworkView2 artworkView2 = new ArtworkView2(
                        searchDialog.getContext(), searchDialog.controller,
                        false);
                linearLayout.addView(artworkView2,
                        new LinearLayout.LayoutParams(searchDialog.dp(42),
                                searchDialog.dp(38)));
                LinearLayout textColumn = new LinearLayout(
                        searchDialog.getContext());
                textColumn.setOrientation(1);
                textColumn.setPadding(searchDialog.dp(14), 0, 0, 0);
                TextView titleLabel = searchDialog.createLabel(14, -1, "");
                TextView subtitleLabel = searchDialog.createLabel(10, -4865077,
                        "");
                // Both labels are single-line with end ellipsis, so long titles or urls never
                // change the fixed 54dp row height.
                for (TextView label : Arrays.asList(new TextView[]{ titleLabel, subtitleLabel })) {
                    label.setSingleLine(true);
                    label.setEllipsize(TextUtils.TruncateAt.END);
                    textColumn.addView(label);
                }
                linearLayout.addView(textColumn,
                        new LinearLayout.LayoutParams(0, -2, 1.0f));
                return new GuideRowHolder(linearLayout, artworkView2,
                        titleLabel, subtitleLabel);
            }
            default: {
                RecordingsDialog recordingsDialog = (RecordingsDialog) source;
                LinearLayout linearLayout = new LinearLayout(
                        recordingsDialog.getContext());
                linearLayout.setGravity(16);
                linearLayout.setPadding(recordingsDialog.dp(12),
                        recordingsDialog.dp(5), recordingsDialog.dp(12),
                        recordingsDialog.dp(5));
                // View type 1 is a day header row, which is not focusable
                linearLayout.setFocusable(i == 0);
                linearLayout.setClickable(i == 0);
                // FOCUS_BEFORE_DESCENDANTS lets the row take focus ahead of its delete button,
                // which stays reachable as a separate focusable child.
                linearLayout.setDescendantFocusability(
                        ViewGroup.FOCUS_BEFORE_DESCENDANTS);

                // Header rows get no background, so the FocusRingDrawable check in
                // onBindViewHolder is false for them.
                linearLayout.setBackground(i == 0 ?
                        new FocusRingDrawable(
                                recordingsDialog.getContext().getResources().getDisplayMetrics().density)
                        : null);

                // Headers are 30dp tall; item rows are 62dp in recordings mode and 86dp otherwise,
                // chosen when the holder is created rather than at bind.
                int heightDp = i == 1 ? 30 : recordingsDialog.recordingsMode ? 62 : 86;
                linearLayout.setLayoutParams(
                        new RecyclerView.LayoutParams(-1, recordingsDialog.dp(heightDp)));
                ViewGroup textColumn = AppUtils.createVerticalLayout(
                        recordingsDialog.getContext());
                linearLayout.addView(textColumn,
                        new LinearLayout.LayoutParams(0, -2, 1.0f));
                // Headers use the smaller, dimmer style for the same title label that item rows
                // use for the stream name.
                TextView titleLabel = AppUtils.createLabel(
                        recordingsDialog.getContext(), "", i == 1 ? 11 : 14,
                        i == 1 ? -4865077 : -1);
                titleLabel.setPadding(0, 0, 0, recordingsDialog.dp(3));
                titleLabel.setSingleLine(true);
                titleLabel.setEllipsize(TextUtils.TruncateAt.END);
                textColumn.addView(titleLabel);
                TextView subtitleLabel = AppUtils.createLabel(
                        recordingsDialog.getContext(), "", 10, -4865077);
                subtitleLabel.setPadding(0, 0, 0, 0);
                subtitleLabel.setSingleLine(true);
                textColumn.addView(subtitleLabel);
                ProgressBar progressBar = new ProgressBar(
                        recordingsDialog.getContext(), null,
                        android.R.attr.progressBarStyleHorizontal);
                // A maximum of 1000 matches the scale used in onBindViewHolder's progress
                // calculation.
                progressBar.setMax(1000);
                progressBar.setProgressTintList(ColorStateList.valueOf(-7746401));
                textColumn.addView(progressBar,
                        new LinearLayout.LayoutParams(-1,
                                recordingsDialog.dp(2)));
                ArtworkView2 artworkView = new ArtworkView2(
                        recordingsDialog.getContext(),
                        recordingsDialog.imageLoader, false);
                linearLayout.addView(artworkView,
                        new LinearLayout.LayoutParams(recordingsDialog.dp(38),
                                recordingsDialog.dp(30)));
                TextView channelLabel = AppUtils.createLabel(
                        recordingsDialog.getContext(), "", 10, -4865077);
                channelLabel.setMaxLines(2);
                channelLabel.setEllipsize(TextUtils.TruncateAt.END);
                channelLabel.setPadding(recordingsDialog.dp(8), 0, 0, 0);
                linearLayout.addView(channelLabel,
                        new LinearLayout.LayoutParams(recordingsDialog.dp(95),
                                -2));
                // The delete button is built for every row, headers included, so PlaybackRowHolder
                // always holds the same set of views.
                ImageButton imageButton = new ImageButton(
                        recordingsDialog.getContext());
                imageButton.setImageDrawable(
                        new IconDrawable(IconType.DELETE));
                imageButton.setPadding(recordingsDialog.dp(8),
                        recordingsDialog.dp(8), recordingsDialog.dp(8),
                        recordingsDialog.dp(8));
                imageButton.setBackground(new FocusRingDrawable(
                        recordingsDialog.getContext().getResources().getDisplayMetrics().density));
                imageButton.setFocusable(true);
                linearLayout.addView(imageButton,
                        new LinearLayout.LayoutParams(recordingsDialog.dp(36),
                                recordingsDialog.dp(38)));
                // It starts hidden, and bind shows it only for deletable recordings.
                imageButton.setVisibility(View.GONE);
                // For headers, everything except the title is hidden; because a header string
                // leaves bind early, these views stay hidden for the holder's whole life.
                if (i == 1) {
                    subtitleLabel.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    artworkView.setVisibility(View.GONE);
                    channelLabel.setVisibility(View.GONE);
                }
                return new PlaybackRowHolder(linearLayout, titleLabel, subtitleLabel,
                        progressBar, artworkView, channelLabel,
                        imageButton);
            }
        }
    }

    /**
     * Only kind 5 reports header rows, and only in recordings mode; in the other mode every row
     * reports type 0, including any String entry in allItems.
     */
    @Override
    public int getItemViewType(int position) {
        switch (kind) {
            case 5: {
                RecordingsDialog recordingsDialog = (RecordingsDialog) source;
                // The test reads visibleRows, the same list that getItemCount uses in recordings
                // mode.
                if (recordingsDialog.recordingsMode &&
                        (recordingsDialog.visibleRows.get(
                                position) instanceof String)) {
                    return 1;
                }
                return 0;
            }
            default:
                return super.getItemViewType(position);
        }
    }

    /**
     * Ids come from content keys rather than positions, so a row keeps its id when it moves; kinds
     * 2, 3 and 4 fall back to the base class.
     */
    @Override
    public long getItemId(int position) {
        switch (kind) {
            case 0: {
                // Kind 0 hashes the channel id, while kind 1 hashes the group name, so two groups
                // with the same name get the same id.
                return stableId(((MediaItem) ((ChannelManagerDialog) source).names.get(
                        position)).id);
            }
            case 1: {
                return stableId(((ChannelGroup) ((GroupManagerDialog) source).groups.get(
                        position)).name);
            }
            case 5: {
                RecordingsDialog recordingsDialog = (RecordingsDialog) source;
                Object row = (recordingsDialog.recordingsMode
                        ? recordingsDialog.visibleRows
                        : recordingsDialog.allItems).get(position);
                // Headers are keyed by "day:" plus their text, which keeps their keys apart from
                // item ids that do not begin with that prefix.
                String key = row instanceof String
                        ? "day:" + (String) row : ((MediaItem2) row).id;

                return stableId(key);
            }
            default:
                return super.getItemId(position);
        }
    }

    /** 64-bit FNV-1a hash of the key, used as a stable item id. */
    private static long stableId(String key) {
        // Overflow in the multiply wraps in 64-bit two's complement, which the hash depends on, so
        // this must stay a long and not be widened.
        long hash = -3750763034362895579L;
        for (char c : key.toCharArray()) {
            // Each UTF-16 char is mixed in whole, not per byte, so results can differ from
            // byte-wise FNV-1a of the same text in UTF-8.
            hash = (hash ^ c) * 1099511628211L;
        }
        return hash;
    }
}
