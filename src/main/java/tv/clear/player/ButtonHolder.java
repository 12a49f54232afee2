/*
 * A view holder for one Button, kept as a typed field so callers need no cast.
 */
package tv.clear.player;

import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

public final class ButtonHolder extends RecyclerView.ViewHolder {
    public final Button button;
    public ButtonHolder(Button button) {
        super(button);
        this.button = button;
    }
}
