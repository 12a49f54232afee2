/*
 * Resolves a license action against the stored device registration, with mode picking the action.
 * Mode 1 refreshes the license for an active registration. The default mode runs a two-step
 * challenge and completion exchange with the server, then stores a deactivated registration and
 * returns 6. Both modes return 1 when there is no active registration.
 */
package tv.clear.player;

import android.os.SystemClock;

import com.google.gson.JsonObject;

import app.licensing.LicenseChecker;

import java.io.IOException;

public final class DeviceDeactivator implements Resolver, IndexListener {
    public final int mode;

    public DeviceDeactivator(int mode) {
        this.mode = mode;
    }

    @Override
    public void onIndexChanged(int position) {
        int i = SportsGuideDialog.UNSET_VALUE;
    }

    @Override
    public int resolve(LicenseChecker checker, PublicKeyRecord publicKeyRecord) throws IOException {
        switch (mode) {
            case 1: {
                ScheduleKey2 activeState = checker.loadState();
                return activeState != null && !activeState.revoked ? checker.refreshLicense(publicKeyRecord, activeState) : 1;
            }
            default: {
                ScheduleKey2 activeState = checker.loadState();
                int result;
                if (activeState != null && !activeState.revoked) {
                    String deviceId = activeState.deviceId;
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    JsonObject request = new JsonObject();
                    request.addProperty("publicDeviceId", deviceId);
                    // The challenge must return status 200 and echo both this device id and the
                    // purpose device_deactivation. Otherwise an IOException ends the attempt
                    // before anything is signed.
                    ScheduleKey challenge = checker.postRequest(request, "/v1/device/deactivation/challenge");
                    if (challenge.status != 200) {
                        throw new IOException("Unexpected deactivation response");
                    }
                    JsonObject challengeBody = challenge.body;
                    if (!deviceId.equals(AppUtils.readLicenseString(36, challengeBody, "publicDeviceId"))
                            || !"device_deactivation".equals(AppUtils.readLicenseString(64, challengeBody, "purpose"))) {
                        throw new IOException("Unexpected deactivation challenge");
                    }
                    // The same request object is passed to validateChallenge, along with the
                    // challenge body and the uptime read before the challenge, and is then posted
                    // to the completion endpoint.
                    checker.validateChallenge(publicKeyRecord, request, challengeBody, elapsedRealtime, "sampletv-auth-v2:device_deactivation:".concat(deviceId));
                    ScheduleKey completion = checker.postRequest(request, "/v1/device/deactivation/complete");
                    JsonObject completionBody = completion.body;
                    // && binds tighter than ||, so the last clause fails only when neither
                    // slotReleased nor alreadyDeactivated is true. Any failed check throws before
                    // saveState, leaving the stored state as it was.
                    if (completion.status != 200 || !"deactivated".equals(AppUtils.readLicenseString(32, completionBody, "status"))
                            || !deviceId.equals(AppUtils.readLicenseString(36, completionBody, "publicDeviceId"))
                            || !LicenseChecker.hasTrueFlag(completionBody, "slotReleased") && !LicenseChecker.hasTrueFlag(completionBody, "alreadyDeactivated")) {
                        throw new IOException("Unconfirmed device deactivation");
                    }
                    checker.saveState(new ScheduleKey2(deviceId, "", 0L, -1, true));
                    result = 6;
                } else {
                    result = 1;
                }
                return result;
            }
        }
    }
}
