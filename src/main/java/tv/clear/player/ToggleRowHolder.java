/*
 * A list-row holder that keeps direct references to a toggle row's title text and switch, so
 * binding can set them without looking them up again.
 */
package tv.clear.player;

import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ToggleRowHolder extends RecyclerView.ViewHolder {
    public final TextView title;
    public final CompoundButton toggle;

    public ToggleRowHolder(LinearLayout row, TextView label, CompoundButton provider) {
        super(row);
        title = label;
        toggle = provider;
    }
}
