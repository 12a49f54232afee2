/*
 * A focusable button for a navigation rail that draws its own icon and label instead of the
 * default button drawing. The label picks an icon type, and setExpanded decides visibility and
 * whether the label is drawn. When collapsed, the icon is centred; when expanded, it sits at the
 * left with the ellipsized label beside it. createBackground builds a state-based highlight, and
 * applyExpanded toggles both NavButtons and plain Buttons carrying their labels in a tag.
 */
package tv.clear.player;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.Button;

import androidx.activity.ComponentActivity;

/**
 * Directly drawn focusable navigation button that shows its label only when expanded.
 */
public final class NavButton extends Button {

    public final String label;
    /**
     * Holds the icon drawable, not the view's background; onDraw sets its state and bounds on
     * every draw.
     */
    public final NavIconDrawable background;
    public final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public boolean expanded;

    public NavButton(ComponentActivity context, String text) {
        super(context);
        label = text;

        IconType type;
        switch (text) {
            case "Movies": type = IconType.MOVIES; break;
            case "Search": type = IconType.SEARCH; break;
            case "Favourites": type = IconType.STAR; break;
            case "Recordings": type = IconType.RECORDINGS; break;
            case "Sports Guide": type = IconType.SPORTS; break;
            case "TV": type = IconType.TV; break;
            case "Shows": type = IconType.SHOWS; break;
            // Any unlisted label, including "Settings", gets the settings icon.
            default: type = IconType.SETTINGS; break;
        }
        background = new NavIconDrawable(type);

        setAllCaps(false);
        setStateListAnimator(null);
        setTextSize(12);
        setContentDescription(text);
        setExpanded(false);
    }

    public void setExpanded(boolean value) {
        expanded = value;
        // Search, TV and Sports Guide stay visible when collapsed; all other entries are hidden
        // (GONE) until expanded.
        setVisibility(value || label.equals("Search") || label.equals("TV")
                || label.equals("Sports Guide") ? VISIBLE : GONE);
        setText(value ? label : "");
        invalidate();
    }

    @Override public final void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float icon = 20 * density;
        float side;

        // Collapsed: the 20 dp icon is centred horizontally. Expanded: it sits 6 dp from the left
        // edge.
        if(expanded)
            side = 6 * density;
        else
            side = (getWidth() - icon) / 2;

        float textSize = getTextSize(), available;
        TextPaint p = labelPaint;
        p.setTextSize(textSize); p.setTypeface(Typeface.DEFAULT);
        p.setColor(isFocused() || isSelected() ? 0xFF89CC9F : 0xFFFFFFFF);
        // Width left for the label after the side margin, the icon and 14 dp of gaps, never
        // negative.
        available = Math.max(0f, getWidth() - side - icon - 14 * density);
        String visible = TextUtils.ellipsize(label, p, available, TextUtils.TruncateAt.END)
                .toString();
        // Passing the button's drawable state lets the icon follow focus, press and selection.
        int[] s = getDrawableState(); background.setState(s);
        background.setBounds(Math.round(side), Math.round((getHeight() - icon) / 2f),
                Math.round(side + icon), Math.round((getHeight() + icon) / 2f));
        background.draw(canvas);
        if (expanded) {
            // Subtracting ascent and descent from the height centres the text vertically, since
            // ascent is negative.
            canvas.drawText(visible, side + icon + 8 * density,
                    (getHeight() - p.ascent() - p.descent()) / 2f, p);
        }
    }

    public static StateListDrawable createBackground(ComponentActivity context) {
        float density = context.getResources().getDisplayMetrics().density;
        StateListDrawable states = new StateListDrawable();

        // StateListDrawable uses the first matching entry, so focus wins over pressed and
        // selected, and the empty set is the fallback.
        int[][] stateSet = {
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_selected},
                new int[0]
        };

        int[] colors = {
                0xFF365C4A,
                0xFF365C4A,
                0xFF223D34,
                0x00000000
        };

        for (int index = 0; index < stateSet.length; index++) {
            GradientDrawable state = new GradientDrawable();
            state.setCornerRadius(10 * density);
            state.setColor(colors[index]);
            // Only focused and pressed states get an outline, at least one pixel wide even on
            // low-density screens.
            if (index < 2) {
                state.setStroke(Math.max(1, Math.round(density)), 0x9989CC9F);
            }
            states.addState(stateSet[index], state);
        }

        return states;
    }

    public static void applyExpanded(Button button, boolean expanded) {
        if(button instanceof NavButton)
            ((NavButton) button).setExpanded(expanded);
        else {
            // A plain Button must carry a String array tag: index 0 is always shown, and index 1
            // is added only when expanded.
            String[] meta = (String[]) button.getTag();
            button.setText(expanded ? meta[0] +"  "+ meta[1] : meta[0]);
        }
    }
}
