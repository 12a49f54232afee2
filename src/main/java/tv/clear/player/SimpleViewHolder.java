/*
 * Holds a row view with no state beyond what ViewHolderBase keeps.
 */
package tv.clear.player;

import android.view.View;
import app.sports.ViewHolderBase;

public final class SimpleViewHolder extends ViewHolderBase {
    public SimpleViewHolder(View view) {
        super(view);
    }
}
