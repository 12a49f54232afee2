/*
 * Callback interface that receives one JSON object when a result arrives.
 */
package tv.clear.player;

import org.json.JSONObject;

/**
 * Receives a JSON result.
 */
public interface LicenceListener {

  public void onResult(JSONObject result);

}
