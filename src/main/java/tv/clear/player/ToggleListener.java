/*
 * Checked-change listener shared by two dialogs, where kind selects both the behaviour and the
 * expected owner type. Kind 0 expects a PlaylistSetupDialog and toggles whether the Xtream
 * password is shown. Any other kind expects a RecordingScheduleDialog and shows or hides its day
 * switches.
 */
package tv.clear.player;

import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import androidx.activity.ComponentDialog;

public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final ComponentDialog owner;

    public ToggleListener(ComponentDialog owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        switch (this.kind) {
            case 0: {
                EditText password = (EditText)((PlaylistSetupDialog)this.owner).inputFields.get("xtream_password");
                // A null transformation shows plain text; unchecking restores the password mask.
                password.setTransformationMethod(checked ? null : PasswordTransformationMethod.getInstance());
                // Puts the cursor back at the end of the text after the transformation changes.
                password.setSelection(password.length());
                return;
            }
        }
        for (Switch toggle : ((RecordingScheduleDialog)this.owner).dayToggles) {
            // Unchecking uses GONE, so the hidden switches take no space.
            toggle.setVisibility(checked ? 0 : 8);
        }
    }
}
