/*
 * Focusable vertical tile with an icon above a one-line, ellipsized label, drawn over a
 * FocusRingDrawable. The icon and label copy the tile's drawable state, so focus on the tile
 * drives the label colour and the icon drawable's state. Both children are hidden from
 * accessibility, so the tile is announced as one Button with the label as its content description.
 * setIconOnly and applyCompactLayout replace the root layout params with smaller sizes. When
 * showLabelOnFocus is set, onFocusChanged shows the label only while the tile has focus.
 */
package tv.clear.player;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

public final class IconLabelButton extends LinearLayout {
    /**
     * When set, onFocusChanged shows the label on focus and makes it invisible otherwise, keeping
     * its space.
     */
    public boolean showLabelOnFocus;
    public final ImageView icon;
    public final TextView label;
    /**
     * Copied into the selected flag of a replacement IconDrawable in setIcon.
     */
    public boolean accent;

    public IconLabelButton(ComponentActivity activity, IconType icon, String label, View.OnClickListener clickListener) {
        super(activity);
        this.setOrientation(1);
        this.setGravity(17);
        this.setFocusable(true);
        this.setClickable(true);
        this.setImportantForAccessibility(1);
        this.setPadding(this.dp(3), this.dp(5), this.dp(3), this.dp(5));
        this.setBackground(new FocusRingDrawable(this.getResources().getDisplayMetrics().density));
        this.icon = new ImageView(activity);
        this.icon.setImageDrawable(new IconDrawable(icon));
        this.icon.setDuplicateParentStateEnabled(true);
        this.icon.setImportantForAccessibility(2);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(this.dp(24), this.dp(24));
        iconParams.bottomMargin = this.dp(5);
        this.addView(this.icon, iconParams);
        this.label = new TextView(activity);
        this.label.setTextSize(2, 10.0f);
        this.label.setGravity(17);
        this.label.setSingleLine(true);
        this.label.setEllipsize(TextUtils.TruncateAt.END);
        // Two-entry ColorStateList: the first colour applies while the label's state matches the
        // listed attribute, and the default colour otherwise. That state comes from the tile
        // through setDuplicateParentStateEnabled.
        this.label.setTextColor(new ColorStateList(new int[][]{new int[]{16842908}, new int[0]}, new int[]{-7746401, -1}));
        this.label.setDuplicateParentStateEnabled(true);
        this.label.setImportantForAccessibility(2);
        this.addView(this.label, new LinearLayout.LayoutParams(-1, -2));
        this.setLabel(label);
        this.setOnClickListener(clickListener);
        // Default size is 72x60dp with a 4dp end margin; for example, 72dp at density 2 is 144px.
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(this.dp(72), this.dp(60));
        rootParams.setMarginEnd(this.dp(4));
        this.setLayoutParams(rootParams);
    }

    public void setIcon(IconType icon) {
        IconDrawable drawable = (IconDrawable)this.icon.getDrawable();
        // Replaces the drawable only when the icon type changes, so repeated calls with the same
        // type keep the existing one.
        if (drawable.icon != icon) {
            drawable = new IconDrawable(icon);
            drawable.selected = this.accent;
            drawable.invalidateSelf();
            this.icon.setImageDrawable(drawable);
            // Copies the tile's current state onto the new drawable so it matches focus at once,
            // without waiting for the next state change.
            this.icon.getDrawable().setState(this.getDrawableState());
        }
    }

    public void setLabel(String text) {
        // Skips setText when the shown text already matches; TextUtils.equals also handles null.
        if (!TextUtils.equals(this.label.getText(), text)) {
            this.label.setText(text);
        }
        // The content description is refreshed on every call because the child label is hidden
        // from accessibility.
        this.setContentDescription("" + text);
    }

    public void setIconOnly(boolean iconOnly) {
        // GONE removes the label from layout, unlike the INVISIBLE used by onFocusChanged. With
        // showLabelOnFocus set, a later focus change makes the label visible again.
        this.label.setVisibility(iconOnly ? 8 : 0);
        LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams)this.icon.getLayoutParams();
        iconParams.bottomMargin = this.dp(iconOnly ? 0 : 5);
        this.icon.setLayoutParams(iconParams);
        // Only the icon-only case replaces the root params, shrinking the tile to 64x48dp and
        // setting the tooltip from the current label text; the false case leaves the size as it
        // is.
        if (iconOnly) {
            LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(this.dp(64), this.dp(48));
            rootParams.setMarginStart(this.dp(2));
            rootParams.setMarginEnd(this.dp(2));
            this.setLayoutParams(rootParams);
            this.setTooltipText(this.label.getText());
        }
    }

    /**
     * Shrinks the icon to 20dp and the tile to 60x38dp with 2dp side margins; label visibility is
     * left unchanged.
     */
    public final void applyCompactLayout() {
        LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams)this.icon.getLayoutParams();
        iconParams.width = this.dp(20);
        iconParams.height = this.dp(20);
        this.icon.setLayoutParams(iconParams);
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(this.dp(60), this.dp(38));
        rootParams.setMarginStart(this.dp(2));
        rootParams.setMarginEnd(this.dp(2));
        this.setLayoutParams(rootParams);
    }

    public void setMuted(boolean muted) {
        float alpha = muted ? 0.48f : 1.0f;
        // Only the icon is dimmed; the label and the tile's enabled state stay as they are.
        this.icon.setAlpha(alpha);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled tile is drawn at 40% opacity as a whole, which combines with any icon dimming
        // from setMuted.
        this.setAlpha(enabled ? 1.0f : 0.4f);
    }

    @Override
    public final void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (this.showLabelOnFocus) {
            this.label.setVisibility(gainFocus ? 0 : 4);
        }
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        // Reported as a Button so accessibility services treat the tile as a single control.
        return Button.class.getName();
    }

    public final int dp(int value) {
        return Math.round(value * this.getResources().getDisplayMetrics().density);
    }
}
