/*
 * Provides a base dialog with helpers for density-scaled sizes, white-text buttons with a
 * FocusRingDrawable background and padded white labels; show turns the window into a dimmed side
 * panel on the end edge.
 */
package tv.clear.player;

import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.ComponentDialog;

public final class StyledDialog extends ComponentDialog {
    public StyledDialog(Context context) {
        super(context);
    }

    public final int dp(int value) {
        // Scales dp by the display density and rounds, so 390 at density 2.0 gives 780 pixels.
        return Math.round(value * this.getContext().getResources().getDisplayMetrics().density);
    }

    public final Button button(String label) {
        Button button = new Button(this.getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(-1);
        button.setBackground(new FocusRingDrawable(this.getContext().getResources().getDisplayMetrics().density));
        return button;
    }

    public final TextView label(String text, int size) {
        TextView label = new TextView(this.getContext());
        label.setText(text);
        label.setTextSize(size);
        label.setTextColor(-1);
        label.setPadding(0, this.dp(10), 0, this.dp(12));
        return label;
    }

    @Override
    public final void show() {
        super.show();
        // The window is styled after super.show: transparent background, 55% dim behind, end
        // gravity, 390dp wide and full height.
        Window window = this.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setDimAmount(0.55f);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.END);
        window.setLayout(this.dp(390), -1);
    }
}
