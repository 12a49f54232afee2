/*
 * Draws one row of a TV guide grid. A fixed 232 dp header holds the number, the logo or initial,
 * the name and a catch-up icon; the remaining width shows the programmes that overlap a two-hour
 * window, with a now-line and focus outlines. bind supplies the channel, the shared TimeWindow and
 * the listener. onDraw rebuilds its cached ellipsized strings and cells only when width, window
 * start, programme list, name, favourite or catch-up state change. Key, touch and focus handlers
 * move the TimeWindow's cursor (lastTime) and window, then report through the listener. The single
 * TextPaint p is reused for measuring and drawing, so each step sets its own colour, typeface,
 * size and style.
 */
package tv.clear.player;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Timeline row renderer. Draws the channel's number, logo and name, followed by
 * the programme cells that fall inside the visible two-hour window.
 */
public final class ChannelRowView extends View {

    /**
     * Shared by fitText, drawText and every shape. Each stroke pass restores FILL style, and the
     * pulse restores alpha 255, so later fills are not affected.
     */
    public final TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public final ScheduleIconDrawable recordIcon = new ScheduleIconDrawable();
    public final SimpleDateFormat timeFormat =
            new SimpleDateFormat("h:mm a", Locale.getDefault());
    public final float density;
    /**
     * Geometry and ellipsized strings for the programmes visible in the current window; rebuilt in
     * onDraw and reused across redraws.
     */
    public final ArrayList<RenderParams> cells = new ArrayList<>();

    /**
     * Inputs of the last cell rebuild. The sentinel values -1 and Long.MIN_VALUE force a rebuild
     * on the first draw.
     */
    public int lastWidth = -1;
    public long lastWindowStart = Long.MIN_VALUE;
    public String lastName = "";
    public String lastNumber = "";
    public boolean lastCatchUp;
    public boolean lastFavourite;
    /**
     * Compared by reference, so a programme list changed in place, without a new list object, does
     * not trigger a rebuild.
     */
    public List<Programme> cachedPrograms;
    public String nameText = "";
    public String boldNameText = "";
    public String initial = "";
    public String emptyText = "";
    public String numberText = "";
    /**
     * Thirty-second slot of the last draw. setCurrentChannel redraws when the current slot
     * differs, so the now-line advances whenever that method keeps being called.
     */
    public long lastRefreshSlot = Long.MIN_VALUE;

    public MediaItem channel; public TimeWindow timeline; public boolean selected; public PlayerListener listener;
    public BitmapCache logoProvider; public boolean translucent;
    public boolean reordering;
    public boolean recording;
    public float pulseAlpha;
    public ValueAnimator pulseAnimator;

    public ChannelRowView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        setFocusable(true);
        setClickable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // channel becomes non-null only in bind, which also sets listener, so clicks before
        // binding do nothing.
        setOnClickListener(v -> {
            MediaItem item = channel;
            if (item != null) listener.onProgressChanged(item, TimeWindow.findEntryAt(timeline.lastTime, item.children));
        });
        setOnLongClickListener(v -> {
            MediaItem item = channel;
            if (item != null) listener.onItemSelected(item);
            return true;
        });
    }

    /**
     * Requests the logo up front so it can be loading before the first draw. The content
     * description combines the name, the programme at the cursor or "Guide unavailable", and the
     * favourite and catch-up flags. A row that already has focus reports the new channel at once,
     * because onFocusChanged will not fire again.
     */
    public final void bind(MediaItem item, TimeWindow window, boolean active, PlayerListener l) {
        channel = item;
        if (logoProvider != null) {
            logoProvider.load(this, item.description);
        }
        timeline = window; selected = active; listener = l;
        Programme now = TimeWindow.findEntryAt(window.lastTime, item.children);
        setContentDescription(item.name + ", " + (now == null
                ? "Guide unavailable" : now.title)
                + (item.favorite ? ", favourite" : "")
                + (hasCatchUp() ? ", catch-up available" : ""));
        invalidate();
        if (hasFocus()) listener.onStateChanged(item, now);
    }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (channel == null) return;

        // Rebuild the cached texts and programme cells only when their inputs changed.
        if (lastWidth != getWidth()
                || lastWindowStart != timeline.windowStart
                || cachedPrograms != channel.children
                || !lastName.equals(channel.name)
                || lastCatchUp != hasCatchUp()
                || lastFavourite != channel.favorite
                || !lastNumber.equals(channel.favorite ? "★" : Integer.toString(channel.index + 1))) {
            lastWidth = getWidth();
            lastWindowStart = timeline.windowStart;
            cachedPrograms = channel.children;
            lastName = channel.name;
            lastFavourite = channel.favorite;
            lastCatchUp = hasCatchUp();
            // Favourites show a star instead of the one-based position; for example, index 4 shows
            // "5".
            String number = channel.favorite ? "★" : Integer.toString(channel.index + 1);
            lastNumber = number;
            numberText = fitText(number, 28 * density, 10, false);
            // The name gets the header width less 106 dp taken by number, logo and icon. Regular
            // and bold versions are both cached because the selected row draws in bold, which is
            // wider.
            nameText = fitText(channel.name, 232 * density - 106 * density, 12, false);
            boldNameText = fitText(channel.name, 232 * density - 106 * density, 12, true);
            // An empty name falls back to "C" so the logo placeholder always has a letter.
            initial = channel.name.isEmpty() ? "C" : channel.name.substring(0, 1);
            emptyText = fitText("No programme information", ((float) getWidth() - 232 * density)
                    - (24 * density), 12, false);
            cells.clear();

            long viewStart = timeline.windowStart;
            // 7,200,000 ms is the two-hour span that maps onto the content width.
            long viewEnd = viewStart + 7200000L;
            float left = 232 * density;
            float content = (float) getWidth() - left;
            for (Programme programme : channel.children) {
                // Skips programmes that ended before the window and stops at the first one
                // starting at or after its end, which relies on children being ordered by
                // startTime.
                if (programme.endTime <= viewStart) continue;
                if (programme.startTime >= viewEnd) break;
                RenderParams cache = new RenderParams();
                cache.renderer = programme;
                // Start time scaled into pixels. With left 232 and content 768, a programme
                // starting 30 minutes into the window gives 232 + 768 × 0.25 = 424; one starting
                // earlier clamps to left.
                cache.x = Math.max(left, left + content * (float)
                        ((double)(programme.startTime - viewStart)
                                / 7.2E6));
                // The field y holds the cell's right edge, clamped to the view width. An end 90
                // minutes in gives 232 + 768 × 0.75 = 808.
                cache.y = Math.min((float) getWidth(), left + content * (float)
                        ((double)(programme.endTime - timeline.windowStart)
                                / 7.2E6));
                // Leaves 9 dp of padding on each side; the 424–808 example gives 366 px for text.
                float textWidth = cache.y - cache.x - 18 * density;
                cache.label = fitText(programme.title, textWidth, 12, false);
                // tag holds the bold title, used when the cell holds the focused cursor.
                cache.tag = fitText(programme.title, textWidth, 12, true);
                Date startDate = new Date(programme.startTime);
                Date endDate = new Date(programme.endTime);
                String detail = timeFormat.format(startDate) + " – " + timeFormat.format(endDate);
                cache.hint = fitText(detail, textWidth, 9, false);
                cells.add(cache);
            }
        }

        float left = 232 * density;
        float h = getHeight(), content = (float) getWidth() - left;
        // The recording dot sits 12 dp left of the programme area, near the top of the header.
        if (recording) {
            p.setColor(0xFFEE7777);
            canvas.drawCircle(left - 12 * density, 10 * density, 3 * density, p);
        }
        // Shared baseline for number, initial, name and empty-row text, 4 dp below the vertical
        // centre.
        float r = 8 * density, y = h / 2f + 4 * density;
        drawText(canvas, numberText, r, y, 28 * density, 10,
                selected ? 0xFF89CC9F : 0xFFB5C3CB, false);
        // load may return null, for example while loading; the channel's first letter is drawn
        // instead.
        Bitmap logo = logoProvider == null ? null : logoProvider.load(this, channel.description);
        float logoSize = 28 * density, x = 38 * density, top = (h - logoSize) / 2f;
        if (logo != null) {
            // Fits the logo inside a 28 dp square while keeping its aspect ratio. A 56×28 logo
            // scales by 0.5 to 28×14 and is centred with 7 dp above and below.
            float scale = Math.min(logoSize / logo.getWidth(),
                    logoSize / logo.getHeight());
            float mappedWidth = logo.getWidth() * scale;
            float mappedHeight = logo.getHeight() * scale;
            rect.set(x + (logoSize - mappedWidth) / 2f,
                    top + (logoSize - mappedHeight) / 2f,
                    x + (logoSize + mappedWidth) / 2f,
                    top + (logoSize + mappedHeight) / 2f);
            canvas.drawBitmap(logo, null, rect, p);
        } else {
            drawText(canvas, initial, x + 6 * density, y, logoSize, 12, 0xFF89CC9F, true);
        }
        drawText(canvas, selected ? boldNameText : nameText, 76 * density, y,
                left - 106 * density, 12, selected ? 0xFF89CC9F : 0xFFFFFFFF, selected);
        if (hasCatchUp()) {
            float iconSize = 16 * density;
            // The catch-up icon is centred 16 dp left of the programme area's edge.
            int cx = Math.round(left - iconSize), cy = Math.round(h / 2f);
            int half = Math.round(iconSize) / 2;
            recordIcon.setBounds(cx - half, cy - half, cx + half, cy + half);
            recordIcon.color = selected ? 0xFF89CC9F : 0xFFB5C3CB;
            recordIcon.draw(canvas);
        }

        float inset = 2 * density, radius = 8 * density;
        p.setColor(applyTranslucency(0xFF19252C));
        rect.set(left, inset, getWidth(), h - inset);
        // When translucent and cells exist, the row backdrop is skipped so only the cells are
        // tinted. An empty row still gets the backdrop behind its message.
        boolean rowFilled = !translucent || cells.isEmpty();
        if (rowFilled) canvas.drawRoundRect(rect, radius, radius, p);

        // Uses the cursor time, not the wall clock, to find which cell is focused.
        Programme now = TimeWindow.findEntryAt(timeline.lastTime, channel.children);
        // Clipping keeps cells that extend past the window, and the now-line, out of the header;
        // the clip is restored after the now-line.
        int save = canvas.save(); canvas.clipRect(left, 0, getWidth(), h);
        boolean anyProgramme = false;
        for (RenderParams cell : cells) {
            anyProgramme = true;
            Programme programme = cell.renderer;
            float startX = cell.x, endX = cell.y;
            // A cell counts as focused only when the row has focus and it holds the cursor. It
            // counts as current only on the selected (playing) row while airing now.
            boolean selectedCell = hasFocus() && programme == now;
            boolean currentCell = selected && programme.isLiveAt(System.currentTimeMillis());
            p.setColor(selectedCell ? applyTranslucency(0xFF294039)
                    : currentCell ? applyTranslucency(0xFF294039)
                    : applyTranslucency(0xFF19252C));
            // One pixel is trimmed from each side so neighbouring cells show a gap.
            rect.set(startX + density, inset, endX - density, h - inset);
            canvas.drawRoundRect(rect, radius, radius, p);

            String title = selectedCell ? cell.tag : cell.label;
            // The baseline is capped at h − 20 dp so both text lines stay inside short rows.
            drawText(canvas, title, startX + 9 * density,
                    Math.min(21 * density, h - 20 * density), endX - startX
                            - 18 * density, 12, 0xFFFFFFFF, selectedCell);
            drawText(canvas, cell.hint, startX + 9 * density,
                    Math.min(36 * density, h - 7 * density), endX - startX - 18 * density,
                    9, 0xFFB5C3CB, false);
            if (selectedCell || currentCell) {
                p.setColor(selectedCell ? 0xFF89CC9F : 0xFF97D4AC);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(density);
                // Insets the rect by one pixel so the outline sits inside the cell's fill.
                rect.inset(density, density);
                canvas.drawRoundRect(rect, radius, radius, p); p.setStyle(Paint.Style.FILL);
            }
        }
        if (!anyProgramme) {
            drawText(canvas, emptyText, left + 12 * density, y, content - 24 * density, 12, 0xFFB5C3CB, false);
        }
        // A focused row with no programme under the cursor outlines the whole programme area, so
        // focus stays visible.
        if (hasFocus() && now == null) {
            p.setColor(0xFF89CC9F);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(density);
            rect.set(left + inset, 3 * density, getWidth() - inset, h - 3 * density);
            canvas.drawRoundRect(rect, radius, radius, p); p.setStyle(Paint.Style.FILL);
        }
        long currentTime = System.currentTimeMillis();
        lastRefreshSlot = currentTime / 30000L;
        long windowEnd = timeline.windowStart + 7200000L;
        // The now-line is drawn only when the wall clock falls inside the displayed window.
        if (currentTime >= timeline.windowStart && currentTime < windowEnd) {
            float nowX = left + content * (float)
                    ((double)(currentTime - timeline.windowStart)
                            / 7.2E6);
            p.setColor(0xFF89CC9F); p.setStrokeWidth(density);
            canvas.drawLine(nowX, 0, nowX, h, p);
        }
        canvas.restoreToCount(save);
        if (reordering) {
            // Alpha runs from 100 to 255 as pulseAlpha goes from 0 to 1.
            p.setColor(0xFF89CC9F); p.setAlpha((int) (100 + pulseAlpha * 155));
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(inset);
            rect.set(inset, 3 * density, getWidth() - inset, h - 3 * density);
            canvas.drawRoundRect(rect, 9 * density, 9 * density, p);
            p.setStyle(Paint.Style.FILL); p.setAlpha(255);
        }
    }

    public void setLogos(BitmapCache provider) { logoProvider = provider; }

    public void setRecording(boolean value) {
        if (recording != value) {
            recording = value;
            invalidate();
        }
    }

    /**
     * The pulse starts only while attached; onAttachedToWindow starts it later otherwise. Turning
     * reordering off cancels the pulse and zeroes its alpha.
     */
    public void setReordering(boolean value) {
        if (reordering == value) return;
        reordering = value;
        if (value && isAttachedToWindow()) startPulse();
        else {
            if (pulseAnimator != null) { pulseAnimator.cancel(); pulseAnimator = null; }
            pulseAlpha = 0f;
        }
        invalidate();
    }

    public void setTranslucent(boolean value) { translucent = value; invalidate(); }

    public final int applyTranslucency(int color) {
        // Keeps the RGB value and forces alpha to 0x66 when translucent; 0xFF19252C becomes
        // 0x6619252C.
        return translucent ? (color & 0x00FFFFFF) | 0x66000000 : color;
    }

    /**
     * Sets the same typeface and size on p that drawText will use, so the measured width matches
     * what is drawn. Returns an empty string for non-positive widths, such as a cell narrower than
     * 18 dp.
     */
    public final String fitText(String text, float maximumWidth, int textSizeSp,
            boolean emphasized) {
        if (maximumWidth <= 0f) return "";
        android.graphics.Typeface style = emphasized
                ? android.graphics.Typeface.DEFAULT_BOLD
                : android.graphics.Typeface.DEFAULT;
        p.setTypeface(style);
        p.setTextSize(textSizeSp * density);
        return TextUtils.ellipsize(text, p, maximumWidth, TextUtils.TruncateAt.END)
                .toString();
    }

    public final boolean hasCatchUp() {
        return channel != null && (channel.state > 0 || AppUtils.supportsCatchup(channel));
    }

    /**
     * Returns early if an animator already exists, so repeated calls from setReordering and attach
     * never stack animators. Each pass lasts 850 ms, reversing forever.
     */
    public final void startPulse() {
        if (pulseAnimator != null) return;
        pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
        pulseAnimator.setDuration(850);
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.addUpdateListener(animation -> {
            pulseAlpha = (float) animation.getAnimatedValue();
            invalidate();
        });
        pulseAnimator.start();
    }

    @Override public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (reordering) startPulse();
    }

    /**
     * Cancels the pulse so a detached row's animator does not keep invalidating it.
     */
    @Override public final void onDetachedFromWindow() {
        if (pulseAnimator != null) { pulseAnimator.cancel(); pulseAnimator = null; }
        pulseAlpha = 0f;
        super.onDetachedFromWindow();
    }

    /**
     * selected means this row's channel id equals the playing id; a null or unbound channel is
     * never selected.
     */
    public void setCurrentChannel(String playing) {
        boolean next = channel != null && channel.id.equals(playing);
        boolean changed = selected != next; selected = next;
        // Redraws when the selection changed, while focused, after the shared window moved, or
        // once per new 30-second slot; otherwise it skips the invalidate.
        if (changed || hasFocus()
                || (timeline != null && lastWindowStart != timeline.windowStart)
                || lastRefreshSlot != System.currentTimeMillis() / 30000L) invalidate();
    }

    /**
     * Does not ellipsize; the text is expected to be fitted already by fitText, and width only
     * suppresses drawing when it is zero or negative.
     */
    public final void drawText(Canvas canvas, String text, float x, float y, float width,
            int textSizeSp, int color, boolean emphasized) {
        if (width <= 0f) return;
        p.setColor(color);
        p.setTypeface(emphasized ? android.graphics.Typeface.DEFAULT_BOLD
                : android.graphics.Typeface.DEFAULT);
        p.setTextSize(textSizeSp * density);
        canvas.drawText(text, x, y, p);
    }

    /**
     * Relies on bind having set timeline and listener whenever channel is non-null.
     */
    @Override public final void onFocusChanged(boolean gained, int direction, Rect slot) {
        super.onFocusChanged(gained, direction, slot);
        invalidate();
        if (gained && channel != null) {
            TimeWindow seed = timeline;
            // When the cursor is following live time but lags the clock, it jumps to now before
            // the window is trimmed around it.
            if (seed.initialized && seed.lastTime < System.currentTimeMillis()) {
                seed.lastTime = System.currentTimeMillis();
            }
            // onDismiss fires only when trimWindow actually moved the window start.
            long old = timeline.windowStart; timeline.trimWindow();
            listener.onStateChanged(channel,
                    TimeWindow.findEntryAt(timeline.lastTime, channel.children));
            if (timeline.windowStart != old) listener.onDismiss();
        }
    }

    /**
     * MENU on a bound row acts like a long press. Other keys, except left and right, go to the default
     * handling.
     */
    @Override public final boolean onKeyDown(int code, KeyEvent event) {
        if (channel == null || (code != KeyEvent.KEYCODE_DPAD_LEFT
                && code != KeyEvent.KEYCODE_DPAD_RIGHT)) {
            if (channel != null && code == KeyEvent.KEYCODE_MENU) {
                listener.onItemSelected(channel);
                return true;
            }
            return super.onKeyDown(code, event);
        }
        // Left on a catch-up channel also notifies onItemRemoved, then still moves the cursor.
        if (code == KeyEvent.KEYCODE_DPAD_LEFT && hasCatchUp()) {
            listener.onItemRemoved(channel);
        }
        long oldStart = timeline.windowStart;
        List<Programme> list = channel.children;
        int direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
        long currentTime = System.currentTimeMillis();
        // History reachable to the left is limited to at most seven days.
        int distance = Math.max(0,
                Math.min(7, timeline.counter));
        // The history limit is clamped to 0–7 days; with counter 3, the cursor cannot go back more
        // than three days before now.
        long minimumTime = currentTime - distance * 86400000L;
        // Pressing left at the limit asks for a refresh instead of moving.
        if (direction < 0 && timeline.lastTime <= minimumTime) {
            listener.onRefresh();
            return true;
        }
        Programme programme = TimeWindow.findEntryAt(timeline.lastTime, list);
        long target;
        // Moving right jumps to the current programme's end. In a gap, it jumps to the next start
        // or 30 minutes ahead, whichever comes first; the first later start is taken as the next,
        // assuming start order.
        if (direction > 0) {
            target = timeline.lastTime + 1800000L;
            if (programme == null) {
                for (Programme next : list) {
                    if (next.startTime > timeline.lastTime) {
                        target = Math.min(target, next.startTime); break;
                    }
                }
            } else {
                target = programme.endTime;
            }
        } else {
            // Moving left goes to the start of the previous programme. With the current one
            // running from minute 0 to 60, target is minute 0 minus 1 ms; if a programme from
            // minute −30 covers that, the cursor lands at −30.
            target = timeline.lastTime - 1800000L;
            if (programme != null) target = programme.startTime - 1L;
            Programme previous = TimeWindow.findEntryAt(target, list);
            target = Math.max(minimumTime, previous == null ? target : previous.startTime);
        }
        // Clamps the cursor between the history limit and windowLength − 1 ms past now.
        timeline.lastTime = Math.max(minimumTime, Math.min(
                timeline.windowLength + currentTime - 1L, target));
        // initialized stays true only when the cursor lands exactly on the current time, marking
        // it as following live.
        timeline.initialized = timeline.lastTime == currentTime;
        timeline.trimWindow();
        if (timeline.windowStart != oldStart) listener.onDismiss();
        invalidate();
        listener.onStateChanged(channel, TimeWindow.findEntryAt(timeline.lastTime, list));
        return true;
    }

    @Override public final boolean onTouchEvent(MotionEvent event) {
        if (channel != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            requestFocus(); float ruleLeft = 232 * density;
            if (event.getX() > ruleLeft) {
                // Maps the touch x to a time in the window: a touch halfway across the content
                // gives windowStart plus one hour. The result is bounded below by counter days
                // before now, with counter clamped only at zero.
                timeline.lastTime = Math.max(System.currentTimeMillis()
                        - Math.max(0, timeline.counter) * 86400000L,
                        timeline.windowStart + (long) ((event.getX() - ruleLeft)
                                / (getWidth() - ruleLeft) * 7.2E6F));
                timeline.initialized = false;
                listener.onDismiss();
                listener.onStateChanged(channel,
                        TimeWindow.findEntryAt(timeline.lastTime, channel.children));
            }
        }
        return super.onTouchEvent(event);
    }
}
