/*
 * Drives the settings menu of a real MainActivity under Robolectric and checks that each choice
 * lands in the activity's prefs and in the row's label. Each test starts by building the activity,
 * running the looper so startup work from executors lands, and opening the settings menu. The
 * tests then find rows by the start of their text, click them, run the looper again, and read back
 * both the saved value and the label.
 */
package tv.clear.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the activity's startup work finish before the menu is opened over it.
        Screen.settle(500);
        activity.showSettingsMenu();
        Screen.settle(300);
    }

    /** The shown view whose text starts with prefix. */
    static TextView row(String prefix) {
        for (View root : Screen.windows()) {
            TextView found = row(root, prefix);
            if (found != null) return found;
        }
        throw new AssertionError("nothing starts with " + prefix + " in " + Screen.texts());
    }

    /**
     * Depth-first search of one window's shown views; a hidden view hides its whole subtree.
     */
    static TextView row(View view, String prefix) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return (TextView) view;
        if (view instanceof ViewGroup) {
            // Children are tried last to first, so a later sibling wins over an earlier one with
            // the same prefix.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                TextView found = row(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void bufferProfileIsSavedAndShown() throws Exception {
        row("Buffer · Balanced").performClick();
        Screen.settle(300);
        row("Faster start").performClick();
        Screen.settle(300);
        // Faster start is stored as 1; the default 0 means nothing was saved.
        assertEquals(1, activity.prefs.getInt("buffer_profile", 0));
        // The sheet has closed: the system hands window focus back to the settings menu.
        activity.settingsMenu.onWindowFocusChanged(true);
        assertTrue(Screen.texts().toString(), row("Buffer · ").getText().toString().startsWith("Buffer · Faster start"));
    }

    /** Recording settings from just behind the Pro gate, as Settings' Recording entry opens them. */
    @Test
    public void recordingMarginIsSavedAndShownAndAnEmptyFieldSavesNothing() throws Exception {
        // Opens the recording settings directly instead of through the Settings entry.
        AppUtils.showRecordingSettings(activity);
        Screen.settle(300);
        row("Start before programme").performClick();
        ((TextView) Screen.tagged("recording_before")).setText("5");
        Screen.clickFirstLine("Save");
        assertEquals(5, activity.prefs.getInt("recording_before", 0));
        row("Start before programme").performClick();
        ((TextView) Screen.tagged("recording_before")).setText("");
        Screen.clickFirstLine("Save");
        assertEquals(5, activity.prefs.getInt("recording_before", 0));
        // Throws unless the editor is still shown, so an empty Save keeps the dialog open and
        // Cancel is needed to close it.
        Screen.tagged("recording_before");
        Screen.clickFirstLine("Cancel");
        // The label shows the value saved by the first Save, as "… · 5 min".
        assertEquals("Start before programme · 5 min", row("Start before programme").getText().toString());
    }

    @Test
    public void toggledEntriesAreSavedAndShown() throws Exception {
        row("Guide rows · Comfortable").performClick();
        Screen.settle(300);
        // The default is false, so true here proves the click saved the Roomy choice.
        assertTrue(activity.prefs.getBoolean("roomy_guide", false));
        // Throws unless the label now reads Roomy.
        row("Guide rows · Roomy");
        // Reads the current value, default true, so the test holds whichever way the volume is set
        // at the start.
        boolean volume = activity.prefs.getBoolean("app_volume", true);
        row("Volume").performClick();
        Screen.settle(300);
        assertEquals(!volume, activity.prefs.getBoolean("app_volume", true));
    }
}
