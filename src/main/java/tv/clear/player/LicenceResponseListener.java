/*
 * Receives a licence JSON reply off the UI path and hands the licence string, both dialogs and the
 * context to a TaskRunnable of kind 5 on the owner's main handler.
 */
package tv.clear.player;

import android.content.Context;

import org.json.JSONObject;

public final class LicenceResponseListener implements JsonCallback {
    public final ActivationDialog owner;
    public final androidx.activity.ComponentDialog activity;
    public final Context context;

    public LicenceResponseListener(ActivationDialog activity, androidx.activity.ComponentDialog activatedSheet, Context context) {
        this.owner = activity;
        this.activity = activatedSheet;
        this.context = context;
    }

    @Override
    public final void onResult(JSONObject json) {
        // A missing "licence" key gives an empty string, so the task always runs.
        String licence = json.optString("licence", "");
        owner.mainHandler.post(new TaskRunnable(owner, activity, licence, context, 5));
    }
}
