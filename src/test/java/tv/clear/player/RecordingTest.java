/*
 * Tests recording from just behind the Pro gate. It covers the upgrade sheet while Pro is locked,
 * the schedule form and the exact alarm it sets, the record menu's margins, the alarm receiver
 * starting RecordingService, and stream capture to a .ts file. It also covers recurring rules, how
 * RecordingScheduler restores, cancels and deletes rows by state, and the recordings screen. Rows
 * are MediaItem2 entries in WatchDatabase whose streamUrl holds the title and backdropUrl the
 * state; the helpers row, stored and state read and write them through short-lived database
 * handles. Channels come from HARBOUR or from stubChannel, and alarms and started services are
 * read through Robolectric's shadows.
 */
package tv.clear.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import stubs.IptvStub;

/**
 * Recording (job 13) behind the Pro gate: the gate's upgrade sheet, then scheduling, the alarm,
 * capture, recurring rules, the scheduler's state rules and the recordings list, from just behind
 * the gate.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * A fixed channel for the tests that never capture its stream; its URL names port 9 on the
     * loopback address.
     */
    private static final MediaItem HARBOUR = new MediaItem("c1", "Harbour News", "", "", "http://127.0.0.1:9/a.ts", "", "", 0);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's AlarmManager, through which the tests read and fire the alarms
     * the scheduler sets.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    @Before
    public void allowExactAlarms() {
        // The user has granted Alarms & reminders, which scheduling asks for.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @Test
    public void recordingAndItsFolderSettingsShowTheUpgradeSheetWhileProIsLocked() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(500);
        main.showRecordMenu(HARBOUR, null);
        new ActivityActionRunnable(main, 9).run();
        Screen.settle(300);
        List<String> shown = Screen.texts();
        // After these two calls the upgrade text is expected exactly twice, and none of the
        // controls of the recording or folder forms.
        assertEquals(shown.toString(), 2, Collections.frequency(shown, "Recording is included with ViewGo Pro"));
        assertFalse(shown.contains("Save recording"));
        assertFalse(shown.contains("Record this programme"));
        assertFalse(shown.contains("Add network folder"));
    }

    @Test
    public void scheduleDialogSavesARecordingWithAnAlarmForItsStart() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            MediaItem channel = stubChannel(app, iptv);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The form is built directly with the stub channel and a MainActivityTask2 callback,
            // as it runs once past the gate.
            RecordingScheduleDialog form = new RecordingScheduleDialog(main, channel, null, new MainActivityTask2(main, 0));
            form.show();
            form.nameField.setText("Late news");
            // durationField is in minutes: 30 gives a window of 30 × 60,000 = 1,800,000 ms, as
            // checked below.
            form.durationField.setText("30");
            form.saveButton.performClick();
            Screen.settle(1000);
            assertEquals("Recording schedule saved", ShadowToast.getTextOfLatestToast());
            List<MediaItem2> rows = recordings();
            assertEquals(1, rows.size());
            MediaItem2 row = rows.get(0);
            assertEquals("Late news", row.streamUrl);
            assertEquals("scheduled", row.backdropUrl);
            assertEquals(30 * 60_000L, row.endTime - row.startTime);
            assertTrue(row.language.startsWith("local:"));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            // An exact alarm is expected at the row's start, and its PendingIntent targets
            // RecordingReceiver with the row's id as the id extra.
            assertEquals(row.startTime, alarm.getTriggerAtMs());
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(RecordingReceiver.class.getName(), fired.getComponent().getClassName());
            assertEquals(row.id, fired.getStringExtra("id"));
        }
    }

    /** The record menu's "Record this programme", from just behind the Pro gate, run the way its button runs it. */
    @Test
    public void recordThisProgrammeSavesItWithTheMargins() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.prefs.edit().putInt("recording_before", 5).putInt("recording_after", 10).apply();
        // Now rounded down to the whole minute plus one hour: at 10:42:17 the programme runs from
        // 11:42:00 to 12:12:00.
        long start = System.currentTimeMillis() / 60_000 * 60_000 + 3_600_000;
        // The runnable the menu button uses, run on the activity's background executor; the settle
        // lets it finish and post its toast.
        main.backgroundExecutor.execute(new RecordRunnable(main, HARBOUR, new Programme(start, start + 1_800_000, "Late Report"), 3_600_000));
        Screen.settle(1000);
        assertEquals("Recording scheduled", ShadowToast.getTextOfLatestToast());
        MediaItem2 row = recordings().get(0);
        assertEquals("Late Report", row.streamUrl);
        // The 5-minute lead and 10-minute tail from the preferences widen the window, to 11:37:00
        // through 12:22:00 in the example above.
        assertEquals(start - 5 * 60_000, row.startTime);
        assertEquals(start + 1_800_000 + 10 * 60_000, row.endTime);
    }

    @Test
    public void dueAlarmMakesTheReceiverStartTheRecordingService() throws Exception {
        // Created 2.5 s ahead with a 60 s length; peekNextScheduledAlarm reads its alarm without
        // taking it off the shadow.
        MediaItem2 row = RecordingScheduler.createRecording(app, HARBOUR, "Soon", System.currentTimeMillis() + 2_500, 60_000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Thread.sleep(1_000);
        // Firing the alarm delivers its intent to RecordingReceiver, which is expected to start
        // RecordingService for the same row id.
        alarms.fireAlarm(alarm);
        Screen.settle(300);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RecordingService.class.getName(), started.getComponent().getClassName());
        assertEquals(row.id, started.getStringExtra("id"));
    }

    @Test
    public void captureWritesTheStubStreamIntoALocalTsFile() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            MediaItem channel = stubChannel(app, iptv);
            // A row starting now for 60 s, captured at once without any alarm.
            MediaItem2 row = RecordingScheduler.createRecording(app, channel, "Now", System.currentTimeMillis(), 60_000);
            File file = new File(capture(channel, row));
            assertEquals(row.id + ".ts", file.getName());
            // The file must hold exactly the bytes of the stub's segments, as iptv.segments(-1)
            // returns them.
            assertArrayEquals(iptv.segments(-1), Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void recurringScheduleMakesTheNextFortnightsRows() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            MediaItem channel = stubChannel(app, iptv);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecordingScheduleDialog form = new RecordingScheduleDialog(main, channel, null, new MainActivityTask2(main, 0));
            form.show();
            form.repeatSwitch.setChecked(true);
            // With the toggles at index 5 and 6 switched off, five days stay on.
            form.dayToggles[5].setChecked(false);
            form.dayToggles[6].setChecked(false);
            form.saveButton.performClick();
            Screen.settle(1000);
            RecurringRule rule;
            try (WatchDatabase db = new WatchDatabase(app)) {
                rule = db.getRecurringRules().get(0);
            }
            // Toggle i maps to bit i, so toggles 0 to 4 give 0b0011111, that is 31.
            assertEquals(0b0011111, rule.days);
            List<String> expected = new ArrayList<>();
            // The expected ids are the rule's own occurrences over the 14 days from now; five days
            // a week over two weeks give at least 10.
            for (long start : rule.starts(System.currentTimeMillis(), 14)) expected.add(rule.occurrence(start));
            assertTrue(expected.size() >= 10);
            List<String> ids = new ArrayList<>();
            for (MediaItem2 row : recordings()) {
                assertEquals("scheduled", row.backdropUrl);
                assertEquals(rule.id, row.plot);
                // Inserting each id at the front reverses the database's order, so the rows are
                // expected back in the opposite order to rule.starts.
                ids.add(0, row.id);
            }
            assertEquals(expected, ids);
            // Each generated row has its own alarm.
            assertEquals(expected.size(), alarms.getScheduledAlarms().size());
            // Refreshing the series again must not add rows for occurrences that already exist.
            RecordingScheduler.refreshSeries(app);
            assertEquals(expected.size(), recordings().size());
        }
    }

    @Test
    public void restoreSettlesEachRowByItsStateAndTime() throws Exception {
        long now = System.currentTimeMillis(), hour = 3_600_000;
        // Each window starts 1 ms after the previous one ends, so no two rows share an instant;
        // only running covers now and only later is still to come.
        String missed = row(HARBOUR, "Gone", now - 3 * hour, now - 2 * hour, "scheduled");
        String cut = row(HARBOUR, "Cut", now - 2 * hour + 1, now - hour, "recording");
        String stopping = row(HARBOUR, "Stopping", now - hour + 1, now - hour / 2, "stopping");
        String running = row(HARBOUR, "Running", now - hour / 4, now + hour, "recording");
        String later = row(HARBOUR, "Later", now + 2 * hour, now + 3 * hour, "scheduled");
        RecordingScheduler.restoreRecordings(app, false);
        // Rows whose window has ended are settled by their stored state: scheduled turns missed,
        // recording interrupted and stopping stopped.
        assertEquals("missed", state(missed));
        assertEquals("interrupted", state(cut));
        assertEquals("stopped", state(stopping));
        // A capture cut short while its programme is still on starts again at once.
        assertEquals("scheduled", state(running));
        assertEquals(running, shadowOf(app).getNextStartedService().getStringExtra("id"));
        // The future row gets an exact alarm at its start, two hours from now.
        assertEquals(now + 2 * hour, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // After a reboot on Android 15 a started row waits for the user instead.
        RecordingScheduler.restoreRecordings(app, true);
        // running was left scheduled by the first restore; with true it becomes interrupted while
        // later stays scheduled.
        assertEquals("interrupted", state(running));
        assertEquals("scheduled", state(later));
    }

    @Test
    public void cancelStopsOrCancelsByStateAndDeleteRefusesALiveRecording() throws Exception {
        long now = System.currentTimeMillis(), hour = 3_600_000;
        // A scheduled row one hour ahead, lasting one hour.
        MediaItem2 later = RecordingScheduler.createRecording(app, HARBOUR, "Later", now + hour, hour);
        try {
            // This window starts a minute after later's start, inside it, so createRecording
            // throws IllegalArgumentException.
            RecordingScheduler.createRecording(app, HARBOUR, "Clash", now + hour + 60_000, hour);
            fail("an overlapping recording was accepted");
        } catch (IllegalArgumentException expected) {
        }
        // cancel2 on a scheduled row marks it cancelled and removes its alarm, leaving none set.
        RecordingScheduler.cancel2(app, later);
        assertEquals("cancelled", state(later.id));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        String live = row(HARBOUR, "Live", now - 60_000, now + hour / 2, "recording");
        // On a row in recording state, cancel2 moves it to stopping instead of cancelled.
        RecordingScheduler.cancel2(app, stored(live));
        assertEquals("stopping", state(live));
        try {
            // Deleting a row that is still stopping is refused with an IOException, and its state
            // stays as it was.
            RecordingScheduler.delete2(app, stored(live));
            fail("a live recording was deleted");
        } catch (IOException expected) {
        }
        assertEquals("stopping", state(live));
    }

    @Test
    public void recordingsListShowsFiltersAndDeletes() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            MediaItem news = stubChannel(app, iptv);
            long now = System.currentTimeMillis();
            // Two completed recordings an hour apart, each with a 4,096-byte file.
            savedRecording(news, "Morning Briefing", now - 7_200_000);
            File final_ = savedRecording(news, "Cup Final", now - 3_600_000);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Screen.settle(1000);
            // A nav button's tag is a String array whose second entry is its label; every button
            // labelled Recordings is clicked.
            for (View nav : main.navButtonList) if (((String[]) nav.getTag())[1].equals("Recordings")) nav.performClick();
            Screen.settle(1000);
            assertTrue(Screen.texts().toString(), Screen.texts().containsAll(List.of("Morning Briefing", "Cup Final", "2 items")));
            ((TextView) view("Search programmes or channels")).setText("final");
            // Typing final into the search field filters the list down to Cup Final, and the count
            // reads 1 of 2.
            Screen.settle(300);
            assertTrue(Screen.texts().toString(), Screen.texts().contains("1 of 2 · Recordings"));
            assertFalse(Screen.texts().contains("Morning Briefing"));
            // Delete recording on the remaining row opens a confirmation whose Delete removes both
            // the row and its file.
            click("Delete recording");
            Screen.settle(300);
            click("Delete");
            Screen.settle(1000);
            assertEquals(1, recordings().size());
            assertEquals("Morning Briefing", recordings().get(0).streamUrl);
            assertFalse(final_.exists());
        }
    }

    private List<MediaItem2> recordings() {
        // Each call opens and closes its own WatchDatabase, so rows are read fresh from storage.
        try (WatchDatabase db = new WatchDatabase(app)) {
            return db.getAllRecordings();
        }
    }

    /** The stub's M3U saved as a playlist, and its News One channel as stored. */
    static MediaItem stubChannel(Application app, IptvStub iptv) throws Exception {
        try (PlaylistDatabase db = new PlaylistDatabase(app)) {
            // The playlist is stored with the stub's guide URL too, and the channel is returned
            // through getChannelWithGuide by its id.
            db.refreshPlaylist(new Playlist("stub", "IPTV stub", 0, "m3u", iptv.url() + "/playlist.m3u",
                    iptv.url() + "/guide.xml", "", "", ""), false);
            for (MediaItem channel : db.loadPlaylistChannels("stub")) {
                if (channel.name.equals("News One")) return db.getChannelWithGuide(channel.id);
            }
        }
        // Reached only when the stub's playlist has no News One.
        throw new AssertionError("no stub channel");
    }

    /**
     * What RecordingService.runRecording does past its Pro check: the row's target opened as a
     * WritableEntry, the channel's stream written into it by a StreamSession, then committed.
     */
    static String capture(MediaItem channel, MediaItem2 row) throws Exception {
        // The service is created but not started, so only its fields and its context are used
        // here.
        RecordingService service = Robolectric.buildService(RecordingService.class).create().get();
        try (WatchDatabase db = new WatchDatabase(service)) {
            // The session is kept in the service's recordingOutput, where commit, close and
            // getPath read it after the stream ends.
            service.recordingOutput = AppUtils.createRecordingSession(service, row, false);
            try {
                // The stream is read from channel.thumb, the channel's stream URL, with the
                // service's stop condition, progress listener and network check.
                new StreamSession(channel).recordPlaylist(channel.thumb, service.recordingOutput.openOutputStream(),
                        new RecordingStopCondition(service, row),
                        new RecordingProgressListener(service, new long[1], 0, new long[1], db, row.id, row),
                        new NetworkAvailability(service, 1));
            } catch (IOException endOfStubStream) {
                // The stub's stream is finite; the service would reconnect until the window ends.
            }
            // commit runs before close, and the returned path names the file the test then reads.
            service.recordingOutput.commit();
            service.recordingOutput.close();
            return service.recordingOutput.getPath();
        }
    }

    /** A recording row in the given state, as the scheduler and the service leave it. */
    private String row(MediaItem channel, String title, long start, long end, String state) {
        MediaItem2 row = new MediaItem2();
        // A random UUID keeps every helper row distinct.
        row.id = UUID.randomUUID().toString();
        row.provider = channel.sourceType;
        row.sourceId = channel.id;
        row.streamUrl = title;
        row.startTime = start;
        row.endTime = end;
        try (WatchDatabase db = new WatchDatabase(app)) {
            // scheduleRecording stores the row, and updateRecordingState then sets the wanted
            // state with an empty path and zero size.
            db.scheduleRecording(row);
            db.updateRecordingState(row.id, state, "", 0, "");
        }
        return row.id;
    }

    private MediaItem2 stored(String id) {
        try (WatchDatabase db = new WatchDatabase(app)) {
            return db.getRecordingById(id);
        }
    }

    private String state(String id) {
        // The state is held in backdropUrl.
        return stored(id).backdropUrl;
    }

    /** A finished recording of the channel: its file in the local recordings folder and its row. */
    private File savedRecording(MediaItem channel, String title, long start) throws Exception {
        // A 30-minute row marked completed, which is given its file path and size below.
        String id = row(channel, title, start, start + 1_800_000, "completed");
        // The file is named after the row id with .ts inside RecordingScheduler.storageDir, whose
        // folder is created if needed, and holds 4,096 zero bytes.
        File file = new File(RecordingScheduler.storageDir(app), id + ".ts");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[4096]);
        try (WatchDatabase db = new WatchDatabase(app)) {
            db.updateRecordingState(id, "completed", file.getPath(), 4096, "");
        }
        return file;
    }

    /** The shown view, topmost window first, whose text (or hint) is the given one. */
    private static View view(String text) {
        List<View> windows = Screen.windows();
        // Topmost window first, so a dialog is searched before the screen beneath it.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i), text);
            if (found != null) return found;
        }
        throw new AssertionError("nothing shows " + text + ": " + Screen.texts());
    }

    private static View find(View view, String text) {
        // A view that is not VISIBLE, along with everything under it, is skipped.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Matches the whole text or the hint, which is how the search box is found by its
        // placeholder.
        if (view instanceof TextView && (text.equals(String.valueOf(((TextView) view).getText()))
                || text.equals(String.valueOf(((TextView) view).getHint())))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(String text) {
        // The matched view may be a label inside a row, so the click walks up the parents to the
        // first clickable view.
        View view = view(text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }
}
