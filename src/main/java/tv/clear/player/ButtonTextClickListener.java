/*
 * Runs a settings row's action when its button is clicked, then refreshes the button text from the
 * item's label supplier.
 */
package tv.clear.player;

import android.view.View;
import android.widget.Button;

public final class ButtonTextClickListener implements View.OnClickListener {
    public final SettingsDialog popup;
    public final ActionItem item;
    public final Button button;

    public ButtonTextClickListener(SettingsDialog p, ActionItem i, Button b) {
        popup = p;
        item = i;
        button = b;
    }

    @Override public final void onClick(View v) {
        SettingsDialog p = popup;
        ActionItem i = item;
        Button b = button;
                        i.action.run();
                        // The refresh is skipped when the dialog is no longer showing or the
                        // button is no longer in rowContainer, so a row that has been removed is
                        // never updated.
                        if (p.isShowing() && b.getParent() == p.rowContainer) b.setText((CharSequence) i.label.get());
    }
}
