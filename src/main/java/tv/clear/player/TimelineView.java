/*
 * Draws the guide's time header: the current date and time at the left, three half-hour labels
 * starting at the controller's window start, and a divider along the bottom edge. The formatted
 * strings are kept in fields between frames.
 */
package tv.clear.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.view.View;

public final class TimelineView extends View {
    public final ChannelGuideDialog controller;

    public final Paint paint = new Paint(1);
    public long lastStartTime = Long.MIN_VALUE;
    public long lastMinute = Long.MIN_VALUE;
    public String dateText = "";
    public final String[] timeLabels = new String[3];

    public TimelineView(ChannelGuideDialog controller, Context context) {
        super(context);
        this.controller = controller;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Reformat the labels only when the minute or the guide window changes.
        long now = System.currentTimeMillis();
        if (lastMinute != now / 60000L) {
            lastMinute = now / 60000L;
            dateText = DateFormat.format("EEE, MMM d, h:mm a", now).toString();
        }
        if (lastStartTime != controller.clock.windowStart) {
            lastStartTime = controller.clock.windowStart;
            for (int i = 0; i < 3; i++) {
                // Labels sit at the window start and at +30 and +60 minutes. For example, a 6:00
                // PM start gives 6:00 PM, 6:30 PM and 7:00 PM.
                timeLabels[i] = DateFormat.format("h:mm a", lastStartTime + i * 30L * 60_000L).toString();
            }
        }

        Paint p = paint;
        p.setColor(0xFFB5C3CB);
        p.setTextSize(controller.dp(11));
        canvas.drawText(dateText, 0, controller.dp(20), p);

        float startX = controller.dp(232);
        float availableWidth = getWidth() - startX;
        for (int i = 0; i < 3; i++) {
            // Label i is placed i quarter-widths past the 232 dp column, plus 5 dp. With a 1000 px
            // width and density 1, the x positions are 237, 429 and 621.
            canvas.drawText(timeLabels[i], availableWidth * i / 4f + startX + controller.dp(5), controller.dp(20), p);
        }
        p.setColor(0xFF42565F);
        canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, p);
    }
}
