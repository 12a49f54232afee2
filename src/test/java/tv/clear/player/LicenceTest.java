/*
 * Tests the Pro licence flow of MainActivity under Robolectric. Each test installs a keystore stub
 * and starts the activity. It then either opens the activation dialog from the settings menu or
 * calls the licence helpers directly. A LicenceStub server records every request it gets, which
 * shows whether the app contacted it at all. The status tests connect the stored entitlement,
 * RecordingTimeGuard.validationStatus and the dialog's applyState; statuses 2 and 3 are the only
 * ones the dialog shows as activated.
 */
package tv.clear.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.AndroidKeyStoreStub;
import stubs.LicenceStub;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    MainActivity activity;

    @Before
    public void start() throws Exception {
        // The stub is installed before the activity is built, so anything set up during onCreate
        // already finds a keystore.
        AndroidKeyStoreStub.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(500);
    }

    /**
     * Searches each window in the order Screen.windows() gives and returns the first match. On
     * failure the error lists every text on screen, so the message shows what was there instead.
     */
    static View find(String text) {
        for (View root : Screen.windows()) {
            View found = find(root, text);
            if (found != null) return found;
        }
        throw new AssertionError("no view shows " + text + " in " + Screen.texts());
    }

    static View find(View view, String text) {
        // contentEquals compares against any CharSequence, so a styled or editable text matches on
        // its characters alone.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Returns the most recently shown dialog. The cast fails with ClassCastException if the menu
     * click opened some other dialog.
     */
    ActivationDialog openActivation() throws Exception {
        activity.showSettingsMenu();
        Screen.settle(300);
        find("ViewGo Pro").performClick();
        Screen.settle(1000);
        return (ActivationDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void licenceIsSentToTheServerAndItsRefusalShown() throws Exception {
        // Try-with-resources closes the server even when an assertion fails.
        try (LicenceStub server = LicenceStub.start()) {
            ActivationDialog dialog = openActivation();
            dialog.licenceInput.setText("VGPRO-1234-ABCD");
            dialog.activateButton.performClick();
            Screen.settle(3000);
            // The dialog's status text is used as the failure message, so a run where nothing was
            // sent reports what the dialog said instead.
            assertFalse(dialog.statusView.getText().toString(), server.requests.isEmpty());
            // Checks the request line of the first request: a POST to the enrolment path.
            assertTrue(server.requests.get(0), server.requests.get(0).startsWith("POST /v1/device/enrolment/"));
            assertFalse(dialog.activated);
            // A refused licence must leave the dialog unactivated and show the same text as
            // AppUtils.activationMessage(9).
            assertEquals(AppUtils.activationMessage(9), dialog.statusView.getText().toString());
        }
    }

    @Test
    public void emptyLicenceIsCaughtBeforeAnyRequest() throws Exception {
        try (LicenceStub server = LicenceStub.start()) {
            ActivationDialog dialog = openActivation();
            // Spaces and a tab only: such input counts as empty.
            dialog.licenceInput.setText("  \t ");
            dialog.activateButton.performClick();
            Screen.settle(500);
            assertEquals("Enter your activation licence.", dialog.statusView.getText().toString());
            // An empty request list proves the input check ran before any network call.
            assertTrue(server.requests.toString(), server.requests.isEmpty());
        }
    }

    @Test
    public void proFeatureShowsTheUpgradeSheet() throws Exception {
        // With no entitlement saved, requirePro answers false and puts up the upgrade sheet, which
        // the text check then finds.
        assertFalse(AppUtils.requirePro(activity, 15));
        Screen.settle(300);
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Activate ViewGo Pro"));
    }

    @Test
    public void storedStateGivesTheStatusAndTheGateFollowsIt() throws Exception {
        ProMediaSource id = ProMediaSource.loadInstallationIdentity(activity);
        RecordingTimeGuard guard = new RecordingTimeGuard(activity);
        app.sports.FixturesCache store = new app.sports.FixturesCache(activity, id);
        // Before anything is saved the status is 1. Each save below overwrites the stored
        // entitlement and moves the status: an empty token with false gives 4, and that token with
        // true returns to 1.
        assertEquals(1, guard.validationStatus(id));
        store.saveEntitlement(new ScheduleKey2((String) id.first, "", 0, 0, false));
        assertEquals(4, guard.validationStatus(id));
        store.saveEntitlement(new ScheduleKey2((String) id.first, "e30.e30.AAAA", 0, 0, true));
        assertEquals(1, guard.validationStatus(id));
        store.saveEntitlement(new ScheduleKey2((String) id.first, "e30.e30.AAAA", 0, 0, false));
        // An entitlement saved this way must not reach 2 or 3, the statuses shown as activated.
        int forged = guard.validationStatus(id);
        assertTrue(String.valueOf(forged), forged != 2 && forged != 3);
        // With that entitlement stored, hasProAccess answers false for 13 but still true for 1.
        assertFalse(AppUtils.hasProAccess(activity, 13));
        assertTrue(AppUtils.hasProAccess(activity, 1));
    }

    @Test
    public void onlyActiveStatusesShowAsActivated() throws Exception {
        ActivationDialog dialog = openActivation();
        // Checks every status from 0 through 17: only 2 and 3 set activated.
        for (int status = 0; status <= 17; status++) {
            dialog.applyState(status);
            assertEquals(String.valueOf(status), status == 2 || status == 3, dialog.activated);
        }
        dialog.applyState(2);
        assertEquals("ViewGo Pro activated", dialog.title.getText().toString());
    }
}
