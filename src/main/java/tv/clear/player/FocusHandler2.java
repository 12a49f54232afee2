/*
 * Focus listener whose kind picks the owner. Kind 0 switches the enter button's text between two
 * colours as focus changes. Kind 1 and the default branch count focus gains on SportsGuideDialog
 * and RecordingsDialog. Kind 2 records the VodLibraryActivity category button that last gained
 * focus.
 */
package tv.clear.player;

import android.view.View;

public final class FocusHandler2 implements View.OnFocusChangeListener {
    public final int kind;
    public final Object owner;

    public FocusHandler2(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onFocusChange(View v, boolean isFocused) {
        switch (kind) {
            case 0:
                ActivationDialog a0 = (ActivationDialog) owner;
                // The colour depends only on isFocused, so losing focus always restores the other
                // colour.
                a0.enterButton.setTextColor(isFocused ? -16051687 : -1);
                break;
            case 1:
                SportsGuideDialog a1 = (SportsGuideDialog) owner;
                if (isFocused) {
                    a1.lastFilter++;
                } else {
                    a1.getClass();
                }
                break;
            case 2:
                VodLibraryActivity a2 = (VodLibraryActivity) owner;
                if (isFocused) {
                    a2.selectedCategoryButton = v;
                } else {
                    a2.getClass();
                }
                break;
            default:
                RecordingsDialog a3 = (RecordingsDialog) owner;
                if (isFocused) {
                    a3.requestCounter++;
                } else {
                    a3.getClass();
                }
                break;
        }
    }
}
