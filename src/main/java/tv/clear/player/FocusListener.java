package tv.clear.player;

import android.view.View;

/**
 * Focus callbacks that mirror a focused view's fixed index into its owner; losing focus changes
 * nothing.
 */
public final class FocusListener implements View.OnFocusChangeListener {
    public final int kind;
    public final Object owner;
    public final int value;

    public FocusListener(Object owner, int value, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

@Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (kind) {
            case 0: { 
        MultiviewDialog dialog = (MultiviewDialog) owner;
        if (hasFocus) {
            // Kind 0 records which multiview pane has focus and redraws the panes so the highlight
            // follows it.
            dialog.focusedPane = value;
            dialog.refreshPanes();
        }
     }
    break;
            default: { 
        MixedListAdapter picker = (MixedListAdapter) owner;
        if (hasFocus) {
            RetentionPickerDialog options = (RetentionPickerDialog) picker.source;
            // Other kinds select the picker option at this index and refresh its label.
            options.selected = value;
            options.updateLabel();
        }
     }
    }
}
}
