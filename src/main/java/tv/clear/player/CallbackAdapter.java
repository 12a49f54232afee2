/*
 * Multi-purpose callback whose target is cast to whatever type each interface method expects, so
 * an instance works only through the method matching what it was built with; onResult also
 * branches on kind. The methods either enrol a license over two requests, persist a picked
 * recording folder, supply a data source, forward a JSON result to a dialog's handler, or sign a
 * challenge with a keystore key.
 */
package tv.clear.player;

import androidx.activity.result.ActivityResultCallback;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Locale;

import androidx.media3.datasource.DataSource;

import com.google.gson.JsonObject;
import app.licensing.LicenseChecker;
import helpers.StringBuilderHelper;

import org.json.JSONObject;

public final class CallbackAdapter implements DataSource.Factory, JsonCallback, Resolver, ActivityResultCallback {
  public final int kind;
  public final Object target;

  public CallbackAdapter(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  /**
   * Enrols this installation's key pair against a license key in two round trips, challenge then
   * completion. For hashing, the key is normalised by removing characters matched by
   * RecordingTimeGuard.WHITESPACE_PATTERN and upper-casing it. If nothing is left, 13 is returned
   * before any network call. The raw key is what gets sent.
   */
  @Override
  public int resolve(
      LicenseChecker checker, PublicKeyRecord publicKey)
      throws IOException, NoSuchAlgorithmException {
    char[] key = (char[]) this.target;
    String device = (Build.MANUFACTURER + ' ' + Build.MODEL).trim();
    ScheduleKey2 state =
        checker.loadState();
    JsonObject request = new JsonObject();
    String candidate =
        RecordingTimeGuard.WHITESPACE_PATTERN.matcher(new String(key)).replaceAll("")
            .toUpperCase(Locale.ROOT);
    if (candidate.isEmpty()) return 13;
    request.addProperty("licenseKey", new String(key));
    String installation = publicKey.pem(),
        nonce =
            publicKey.installationId();
    request.addProperty("publicKey", installation);
    request.addProperty("installationUuid", nonce);
    // The monotonic clock is read before the challenge request, so validateChallenge can measure
    // elapsed time without depending on wall-clock changes.
    long monotonicMillis =
        SystemClock.elapsedRealtime();
    JsonObject challenge =
        checker.postRequest(
                request, "/v1/device/enrolment/challenge")
            .body;
    String keyHash =
            EntitlementVerifier.sha256Hex(
                candidate.getBytes(StandardCharsets.UTF_8)),
        nonceHash =
            EntitlementVerifier.sha256Hex(
                nonce.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
    // The bound context string joins the SHA-256 hex of the normalised key, the public key hash and
    // the hash of the lower-cased installation id, separated by colons.
    checker.validateChallenge(
        publicKey,
        request,
        challenge,
        monotonicMillis,
        "viewgo-enrol-v2:"
            + keyHash
            + ':'
            + publicKey.keyHash()
            + ':'
            + nonceHash);
    // The device name is sent only with the completion request and is capped at 128 characters.
    if (!device.isEmpty())
      request.addProperty("deviceName", device.substring(0, Math.min(128, device.length())));
    JsonObject response =
        checker.postRequest(
                request, "/v1/device/enrolment/complete")
            .body;
    String result = AppUtils.readLicenseString(32, response, "status");
    // Only enrolled or already_enrolled is accepted; any other status raises IOException.
    if (!result.equals("enrolled") && !result.equals("already_enrolled"))
      throw new IOException("Unexpected enrolment result");
    String device1 =
        AppUtils.readDeviceUuid(response, "publicDeviceId");
    // A stored state that is not revoked and already names this device id is kept. Otherwise a
    // fresh state with the id replaces it. If a state existed and evaluateCache still finds it
    // activated, the fresh state goes straight to refreshLicense without being saved.
    if (state != null && !state.revoked && device1.equals(state.deviceId)) {
    } else {
      ScheduleKey2 updated =
          new ScheduleKey2(device1, "", 0, -1, false);
      if (state != null && StringBuilderHelper.isActivated(checker.evaluateCache(publicKey)))
        return checker.refreshLicense(
            publicKey, updated);
      checker.saveState(updated);
    }
    ScheduleKey2 current =
        checker.loadState();
    // Reloads the state: none stored or a revoked one returns 1, otherwise refreshLicense decides.
    return current == null || current.revoked
        ? 1
        : checker.refreshLicense(
                publicKey, current);
  }


  /**
   * A null Uri means nothing was picked. The read and write grant is persisted so the tree stays
   * usable later, then saved as recording_target with a tree: prefix. If the grant fails, nothing
   * is saved and an error is shown.
   */
  @Override
  public void onActivityResult(Object uri) {
    RecordingFolderActivity activity = (RecordingFolderActivity) this.target;
    Uri selected = (Uri) uri;
    if (selected == null) return;
    try {
      activity
          .getContentResolver()
          .takePersistableUriPermission(
              selected, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      activity
          .getSharedPreferences("library", Context.MODE_PRIVATE)
          .edit()
          .putString("recording_target", "tree:" + selected)
          .apply();
      activity.refreshPathText();
    } catch (Exception ignored) {
      activity.statusText.setText("Couldn't access this folder. Select another location.");
    }
  }

  /**
   * Builds a new NetworkRecordingDataSource for the archive player activity on every call.
   */
  @Override
  public DataSource createDataSource() {
    ArchivePlayerActivity activity = (ArchivePlayerActivity) this.target;
    return new NetworkRecordingDataSource(activity);
  }

  /**
   * The result is posted to the dialog's handler so it is handled on that handler's thread: kind 1
   * goes to an SmbFolderDialog with TaskRunner mode 10, any other kind to a PlaylistSetupDialog
   * with mode 14.
   */
  @Override
  public void onResult(JSONObject result) {
    switch (kind) {
      case 1:
        SmbFolderDialog dialog = (SmbFolderDialog) this.target;
        dialog.handler.post(
            new TaskRunner(dialog, result, 10));
        break;

      default:
        PlaylistSetupDialog host = (PlaylistSetupDialog) this.target;
        host.uiHandler.post(
            new TaskRunner(host, result, 14));
        break;
    }
  }

  /**
   * Null, empty or over-16,384-byte challenges are rejected before the Android Keystore is opened;
   * the rest are signed with SHA256withECDSA using the key stored under a fixed alias.
   */
  public byte[] signChallenge(byte[] challenge) throws IOException, GeneralSecurityException {
    ProMediaSource source = (ProMediaSource) this.target;
    source.getClass();
    if (challenge == null
        || challenge.length == 0
        || challenge.length > 16384)
      throw new GeneralSecurityException("Invalid challenge");
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    java.security.Signature signature =
        java.security.Signature.getInstance(
            "SHA256withECDSA");
    signature.initSign(
        (PrivateKey)
            store.getKey(
                "viewgo.pro.installation.p256.v1", null));
    signature.update(challenge);
    return signature.sign();
  }

  public CallbackAdapter(StreamSession owner, MediaItem item) {
    this.kind = 5;
    this.target = item;
  }
}
