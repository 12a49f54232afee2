/*
 * Draws one programme's details. A fixed-size logo child sits on the left, and a title, a subtitle
 * and up to two lines of description are drawn straight onto the canvas to its right. All sizes
 * come from the guide dialog's dp() conversion. The text is fitted to the free width once and
 * cached, and it is fitted again only when that width changes.
 */
package tv.clear.player;

import android.content.Context;
import android.graphics.Canvas;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

public final class ProgramInfoView extends ViewGroup {
    public final ArtworkView2 logoView;
    public final ChannelGuideDialog dimens;
    public final TextPaint titlePaint = new TextPaint(1);
    public final TextPaint subtitlePaint = new TextPaint(1);
    public String title = "", subtitle = "", description = "";
    public String fittedTitle = "", fittedSubtitle = "";
    public StaticLayout textLayout;
    /**
     * Holds the width the cached text was fitted for, and -1 forces fitting on the first draw.
     * After changing title, subtitle or description, set it back to -1, or the old fitted text
     * keeps being drawn.
     */
    public int lastWidth = -1;

    public ProgramInfoView(ChannelGuideDialog outer, Context context) {
        super(context);
        dimens = outer;
        // ViewGroup skips onDraw by default, and this turns it back on so the text gets drawn.
        setWillNotDraw(false);
        logoView = new ArtworkView2(context, outer.actionListener, false);
        addView(logoView);
        // scaledDensity also follows the user's font size setting, so both text sizes scale with
        // it.
        float d = getResources().getDisplayMetrics().scaledDensity;
        titlePaint.setTextSize(15 * d);
        titlePaint.setColor(-1);
        subtitlePaint.setTextSize(11 * d);
        subtitlePaint.setColor(-4865077);
    }
    @Override public final void onMeasure(int widthSpec, int heightSpec) {
        logoView.measure(
            View.MeasureSpec.makeMeasureSpec(dimens.dp(86), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(dimens.dp(42), View.MeasureSpec.EXACTLY));
        // Takes whatever size the parent offers, with no wrap_content handling.
        setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), View.MeasureSpec.getSize(heightSpec));
    }

    @Override public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int TEXT_MAX_WIDTH = 232;
        // The logo is centred in the column to the left of the text.
        int logoLeft = (dimens.dp(TEXT_MAX_WIDTH) - dimens.dp(86)) / 2;
        // Example at density 1 with a view 100 px tall: logoTop = (100 - 42) / 2 = 29, and
        // logoLeft = (232 - 86) / 2 = 73.
        int logoTop = (bottom - top - dimens.dp(42)) / 2;
        logoView.layout(logoLeft, logoTop, logoLeft + dimens.dp(86), logoTop + dimens.dp(42));
    }

    @Override public final void onDraw(Canvas canvas) {
        final int TEXT_MAX_WIDTH = 232;
        // Text starts at the 232 dp column and leaves a 10 dp right margin. At density 1 on a 600
        // px wide view, width = 600 - 232 - 10 = 358. Math.max keeps it at least 1 when the view
        // is narrower than the column.
        int left = dimens.dp(TEXT_MAX_WIDTH), width = Math.max(1, getWidth() - left - dimens.dp(10));
        if (lastWidth != width) {
            lastWidth = width;
            fittedTitle = TextUtils.ellipsize(title, titlePaint,
                    width, TextUtils.TruncateAt.END).toString();
            fittedSubtitle = TextUtils.ellipsize(subtitle, subtitlePaint,
                    width, TextUtils.TruncateAt.END).toString();
            // The description wraps to at most two lines and is ellipsized at the end of the
            // second.
            textLayout = StaticLayout.Builder.obtain(description, 0, description.length(),
                            subtitlePaint, width).setMaxLines(2).setEllipsize(
                            TextUtils.TruncateAt.END).setIncludePad(false).build();
        }
        canvas.drawText(fittedTitle, left, dimens.dp(20), titlePaint);
        canvas.drawText(fittedSubtitle, left, dimens.dp(38), subtitlePaint);
        canvas.save();
        // Title and subtitle baselines sit at 20 and 38 dp, and the description block starts at 45
        // dp. The save/restore pair keeps this translation from affecting later drawing.
        canvas.translate(left, dimens.dp(45));
        if (textLayout != null) {
            textLayout.draw(canvas);
        }
        canvas.restore();
    }
}
