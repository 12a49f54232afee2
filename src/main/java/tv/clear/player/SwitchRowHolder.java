/*
 * A row holder that keeps the row's LinearLayout as its item view, along with the title TextView
 * and Switch given at construction, so callers can reach both through the holder.
 */
package tv.clear.player;

import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class SwitchRowHolder extends RecyclerView.ViewHolder {
    public final TextView title;
    public final Switch toggle;

    public SwitchRowHolder(LinearLayout linearLayout, TextView title, Switch toggle) {
        super(linearLayout);
        this.title = title;
        this.toggle = toggle;
    }
}
