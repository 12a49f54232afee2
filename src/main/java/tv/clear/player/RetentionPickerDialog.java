/*
 * Modal picker for one whole-number setting between zero and maxValue, shown as a title, a
 * description, a value label and a horizontal list. D-pad left and right move the selection, and
 * OK on the list hands the value to onSave and closes the dialog. setValue is the only path here
 * that changes the selection after construction: it clamps the value, refreshes the label,
 * repositions the list and posts a follow-up carrying the new value. focusItem moves focus onto
 * the selected item only once list.findViewHolderForAdapterPosition returns a holder for it. It
 * ignores any request whose value no longer matches selected, so calls posted for earlier key
 * presses do nothing.
 */
package tv.clear.player;

import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.function.IntConsumer;

public final class RetentionPickerDialog extends ComponentDialog {
    public final int maxValue;
    /**
     * Clamped to 0..maxValue by the constructor and by setValue.
     */
    public int selected;
    /**
     * Only "days" or "hours"; updateLabel shows "Off" for zero only when the unit is hours.
     */
    public final String unit;
    public final IntConsumer onSave;
    public final TextView valueLabel;
    public final RecyclerView list;
    public final LinearLayoutManager layoutManager;

    public RetentionPickerDialog(MainActivity activity, String title, String description, int value, int maxValue, String key, IntConsumer onSave) {
        super(activity);
        this.maxValue = maxValue;
        // Clamp the start value: value 30 with maxValue 24 starts at 24, and -3 starts at 0.
        this.selected = Math.max(0, Math.min(maxValue, value));
        this.unit = key.equals("guide_past_days") ? "days" : "hours";
        this.onSave = onSave;
        requestWindowFeature(1);
        LinearLayout panel = AppUtils.createVerticalLayout(activity);
        panel.setPadding(this.dp(22), this.dp(22), this.dp(22), this.dp(20));
        panel.setBackground(AppUtils.createRoundedBackground(-15129300, 16, activity));
        panel.addView(AppUtils.createLabel(activity, title, 20, -1));
        panel.addView(AppUtils.createLabel(activity, description, 12, -4865077));
        this.valueLabel = AppUtils.createLabel(activity, "", 16, -7746401);
        this.valueLabel.setGravity(17);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(-1, this.dp(42));
        panel.addView(this.valueLabel, valueParams);
        this.list = new RecyclerView(activity, null);
        this.list.setTag(key);
        this.layoutManager = new LinearLayoutManager(activity, 0, false);
        this.list.setLayoutManager(this.layoutManager);
        this.list.setItemAnimator(null);
        this.list.setAdapter(new MixedListAdapter(this, 2));
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(-1, this.dp(56));
        panel.addView(this.list, listParams);
        panel.addView(AppUtils.createLabel(activity, "Left / Right \u00b7 choose a number     OK \u00b7 save", 11, -4865077));
        panel.addView(AppUtils.createActionButton(activity, "Back", new DispatchRunnable(5, this)));
        this.setContentView(panel);
        // Fill the label now so it shows the clamped start value before the first key press.
        this.updateLabel();
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // Left and right are consumed on both down and up, so the default focus search never sees
        // them. Only the down event steps the value, so a held key keeps stepping through the
        // repeated down events.
        if (key == 21 || key == 22) {
            if (event.getAction() == 0) {
                this.setValue(this.selected + (key == 22 ? 1 : -1));
            }
            return true;
        }
        // OK saves only while the list has focus, so OK on the Back button falls through to its
        // normal click handling.
        if ((key == 23 || key == 66) && this.list.hasFocus()) {
            // Saving waits for a non-cancelled up event, so the press must complete; the down
            // event is still consumed and not passed on.
            if (event.getAction() == 1 && !event.isCanceled()) {
                this.onSave.accept(this.selected);
                this.dismiss();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void show() {
        // Capture the value before showing so the posted call carries the selection as it was when
        // the dialog opened.
        int initial = this.selected;
        // Keep the list from grabbing focus until the selected item is laid out
        this.list.setDescendantFocusability(393216);
        super.show();
        this.getWindow().setBackgroundDrawableResource(17170445);
        this.getWindow().setDimAmount(0.55f);
        this.getWindow().setGravity(8388629);
        this.getWindow().setLayout(this.dp(370), -2);
        this.getWindow().setSoftInputMode(3);
        // Posted to the list so it runs from the message queue after show returns; setValue posts
        // a ScheduledCall with mode 1 in the same way.
        this.list.post(new ScheduledCall(this, initial, 0));
    }

    /**
     * tries limits how many more frames are waited for when no holder is available yet.
     */
    public final void focusItem(int value, int tries) {
        // A later setValue has changed the selection, so this request is stale.
        if (value != this.selected) {
            return;
        }
        RecyclerView.ViewHolder holder = this.list.findViewHolderForAdapterPosition(value);
        if (holder != null) {
            // Lift the focus block set in show before focusing the holder's view.
            this.list.setDescendantFocusability(262144);
            holder.itemView.requestFocus();
        } else if (tries > 0) {
            // Retry on the next animation frame, passing value and tries along.
            this.list.postOnAnimation(new ActionRunnable2(value, tries, 1, this));
        }
    }

    public final void setValue(int value) {
        // With maxValue 24, 25 gives 24 and -1 gives 0, so holding a key at either end keeps the
        // value pinned there.
        int clamped = Math.max(0, Math.min(this.maxValue, value));
        this.selected = clamped;
        this.updateLabel();
        int n = this.selected;
        View recyclerView = this.list;
        // The offset is half of the list width less 60dp, floored at zero. For example, width
        // 740px at density 2 gives (740 - 120) / 2 = 310, and an unmeasured list of width 0 gives
        // 0.
        int n2 = Math.max(0, (recyclerView.getWidth() - this.dp(60)) / 2);
        this.layoutManager.scrollToPositionWithOffset(n, n2);
        int n3 = this.selected;
        // Carries the value current at this moment, posted for the next animation frame.
        recyclerView.postOnAnimation(new ScheduledCall(this, n3, 1));
    }

    public final void updateLabel() {
        // Hours 0 gives "Off" and hours 6 gives "6 hours". Days 0 gives "0 days", and a value of 1
        // gives "1 hours" or "1 days" because no singular form is chosen.
        String label = this.selected == 0 && this.unit.equals("hours") ? "Off" : this.selected + " " + this.unit;
        this.valueLabel.setText(label);
    }

    public final int dp(int value) {
        // Rounds to the nearest pixel; for example, 22dp at density 1.5 gives 33px.
        return Math.round(value * this.getContext().getResources().getDisplayMetrics().density);
    }
}
