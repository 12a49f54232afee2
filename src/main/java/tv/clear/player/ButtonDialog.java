/*
 * ChoiceDialog subclass that adds no behaviour of its own and passes every constructor argument
 * straight to ChoiceDialog.
 */
package tv.clear.player;

import android.content.Context;

public final class ButtonDialog extends ChoiceDialog {
    public ButtonDialog(Context context, String title, String message, String positive, MainActivityTask2 provider, RunnableKey[] keys) {
        super(context, title, message, positive, provider, keys);
    }
}
