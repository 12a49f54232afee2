/*
 * Receives the JSON a phone posted to a PairingServer: the playlist form, the recording folder
 * form or the licence form, by the implementation.
 */
package tv.clear.player;

import org.json.JSONObject;

public interface JsonCallback {
    void onResult(JSONObject json);
}
