/*
 * Draws the guide's time header: the current date and time on the left, four time labels across
 * the area right of the dp(0xe8) offset, a divider line, and a dot on that line at the current
 * time. refreshIfStale invalidates the view only when the window start, or the 30-second bucket of
 * the current time, differs from what onDraw last recorded.
 */
package tv.clear.player;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.view.View;

public final class TimelineView2 extends View
{
    public final MainActivity activity;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final String[] labels = new String[4];
    /**
     * Starting both values at Long.MIN_VALUE makes the first refreshIfStale call invalidate and
     * the first onDraw build the labels.
     */
    public long lastDrawTime = Long.MIN_VALUE, lastMinute = Long.MIN_VALUE;

    public TimelineView2(MainActivity activity)
    {
        super(activity);
        this.activity = activity;
        setFocusable(false);
    }

    public final void refreshIfStale()
    {
        if (lastDrawTime != activity.clock.windowStart
                || lastMinute != System.currentTimeMillis() / 0x7530)
            invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        long windowStart = activity.clock.windowStart;
        // Labels are reformatted only when the window moves; each label is 1,800,000 ms (30
        // minutes) after the one before it.
        if (lastDrawTime != windowStart)
        {
            lastDrawTime = windowStart;
            for (int i = 0; i < 4; i++)
                labels[i] = DateFormat.format("h:mm a", windowStart + 0x1b7740 * i).toString();
        }
        float left = activity.dp(0xe8);
        float width = ((float) (getWidth() - left));
        paint.setTextSize(activity.dp(0xb));
        paint.setColor(0xffb5c3cb);
        canvas.drawText(DateFormat.format("EEE, MMM d, h:mm a", System.currentTimeMillis()).toString(),
                0, activity.dp(0x12), paint);
        paint.setColor(0x5542565f);
        canvas.drawLine(0, activity.dp(0x1a), (float) getWidth(), activity.dp(0x1a), paint);
        paint.setColor(0xffb5c3cb);
        for (int i = 0; i < 4; i++)
            canvas.drawText(labels[i], left + (width * i) / 4f + activity.dp(8), activity.dp(0x12), paint);
        long now = System.currentTimeMillis();
        lastMinute = now / 0x7530;
        // The dot is drawn only inside the 7,200,000 ms window. For now = windowStart + 1,800,000,
        // it sits a quarter of the way across the width right of left.
        if (now < windowStart || now >= windowStart + 0x6ddd00)
            return;
        float x = (float) ((now - windowStart) / 7200000.0) * width + left;
        paint.setColor(0xff89cc9f);
        canvas.drawCircle(x, activity.dp(0x1a), activity.dp(2), paint);
    }
}
