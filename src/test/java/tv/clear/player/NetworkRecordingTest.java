/*
 * Tests recording onto an SMB share against a real smbd process. startSamba creates a unique
 * directory under target/ and picks a free port. It writes a loopback-only smb.conf with a
 * writable share named rec, adds the current OS user with smbpasswd, starts smbd and polls the
 * port until it accepts. Each test first saves a NetworkFolder as the recording target, through
 * SmbFolderDialog or through savedFolder. It then checks files on the share directly, reads them
 * back with NetworkRecordingDataSource, or writes through NetworkFileSink while closing its
 * session. stopSamba ends the process after all tests.
 */
package tv.clear.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.datasource.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import stubs.AndroidKeyStoreStub;
import stubs.IptvStub;

/**
 * Recording onto an SMB share (job 14), from just behind the Pro gate: Samba's smbd, from
 * Debian's samba package, serves a share from target/ on a loopback port for these tests.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkRecordingTest {
    /**
     * The share admits only USER, which is the OS account running the tests, and smbpasswd gives
     * it PASSWORD.
     */
    private static final String USER = System.getProperty("user.name"), PASSWORD = "tv-secret";
    private static File share;
    private static int port;
    private static Process smbd;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startSamba() throws Exception {
        // A random directory per run keeps the config, password database, logs and share of
        // separate runs apart.
        File dir = new File("target/smb-" + UUID.randomUUID()).getAbsoluteFile();
        share = new File(dir, "share");
        share.mkdirs();
        // Port 0 makes the OS choose a free port. The socket is closed so smbd can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File conf = new File(dir, "smb.conf");
        // Every state, lock, cache, pid and log path points into dir, and interfaces are limited
        // to lo. The [rec] share maps to share and is writable by USER.
        Files.writeString(conf.toPath(), String.join("\n", "[global]",
                "server role = standalone server", "interfaces = lo", "bind interfaces only = yes",
                "smb ports = " + port, "disable netbios = yes", "load printers = no", "printcap name = /dev/null",
                "passdb backend = tdbsam:" + dir + "/passdb.tdb", "private dir = " + dir, "lock directory = " + dir,
                "state directory = " + dir, "cache directory = " + dir, "pid directory = " + dir,
                "ncalrpc dir = " + dir + "/ncalrpc", "log file = " + dir + "/smbd.log",
                "[rec]", "path = " + share, "read only = no", "valid users = " + USER, ""));
        // With -s, smbpasswd reads the new password and its confirmation from standard input,
        // hence the two lines written below.
        Process add = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-s", "-a", USER)
                .redirectErrorStream(true).redirectOutput(new File(dir, "smbpasswd.log")).start();
        try (OutputStream in = add.getOutputStream()) {
            in.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // A non-zero exit means the user was not added, and every login would then fail.
        assertEquals("smbpasswd", 0, add.waitFor());
        smbd = new ProcessBuilder("smbd", "--foreground", "-s", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "smbd.out")).start();
        // Retries the connection every 100 ms, for at most about 10 s. It stops early if smbd has
        // already exited, and points to dir for the logs.
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException notYet) {
                if (i == 100 || !smbd.isAlive()) throw new AssertionError("smbd did not start: see " + dir);
                Thread.sleep(100);
            }
        }
        // The Android Keystore NetworkFolder keeps its key in is part of the device; Robolectric
        // has none, so the test brings one.
        AndroidKeyStoreStub.install();
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        // Null when startSamba failed before starting smbd.
        if (smbd != null) {
            smbd.destroy();
            smbd.waitFor();
        }
    }

    @Test
    public void smbFolderDialogSavesTheShareAsTheRecordingTarget() throws Exception {
        RecordingFolderActivity activity = Robolectric.buildActivity(RecordingFolderActivity.class).setup().get();
        click("Setup SMB");
        // Clicking "Setup SMB" must have opened this dialog, or the cast fails.
        SmbFolderDialog dialog = (SmbFolderDialog) ShadowDialog.getLatestDialog();
        dialog.addressField.setText("127.0.0.1:" + port);
        // The share field holds the share name followed by a subfolder path; the check below
        // expects tv/news inside the share.
        dialog.shareField.setText("rec/tv/news");
        dialog.usernameField.setText(USER);
        dialog.passwordField.setText(PASSWORD);
        dialog.saveButton.performClick();
        Screen.settle(500);
        // The saved target is read from the "library" preferences and must be an smb: reference.
        String target = app.getSharedPreferences("library", 0).getString("recording_target", "");
        assertTrue(target, target.startsWith("smb:"));
        assertEquals("smb://127.0.0.1:" + port + "/rec/tv/news", activity.pathText.getText().toString());
        assertEquals(View.VISIBLE, activity.savedFoldersButton.getVisibility());
        // The login is kept encrypted.
        assertFalse(app.getSharedPreferences("network_recording", 0).getAll().toString().contains(PASSWORD));
        // Once the recording storage check has run, the subfolder exists as a real directory in
        // the share.
        AppUtils.checkRecordingStorage(app, target);
        assertTrue(new File(share, "tv/news").isDirectory());
    }

    @Test
    public void captureWritesTheStubStreamOntoTheShareWhereItPlaysAndDeletes() throws Exception {
        // Lets the recording scheduler set exact alarms on the shadow AlarmManager.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        NetworkFolder folder = savedFolder();
        try (IptvStub iptv = IptvStub.start()) {
            MediaItem channel = RecordingTest.stubChannel(app, iptv);
            // A one-minute recording starting now. Its language field carries the target as "smb:"
            // plus the folder id.
            MediaItem2 row = RecordingScheduler.createRecording(app, channel, "Now", System.currentTimeMillis(), 60_000);
            assertEquals("smb:" + folder.id, row.language);
            row.imageUrl = RecordingTest.capture(channel, row);
            // The stored path is "smb:<folder id>:<row id>.ts", and the file lands under tv/
            // because the folder was parsed as rec/tv.
            assertEquals("smb:" + folder.id + ":" + row.id + ".ts", row.imageUrl);
            File file = new File(share, "tv/" + row.id + ".ts");
            assertArrayEquals(iptv.segments(-1), Files.readAllBytes(file.toPath()));
            // ArchivePlayerActivity reads a network recording through this source.
            NetworkRecordingDataSource source = new NetworkRecordingDataSource(app);
            source.open(new DataSpec(Uri.parse("clearsmb://" + folder.id + "/" + row.id + ".ts")));
            ByteArrayOutputStream played = new ByteArrayOutputStream();
            byte[] buffer = new byte[1000];
            // Reads until read returns no positive count; a media3 DataSource returns
            // C.RESULT_END_OF_INPUT (-1) at the end.
            for (int n; (n = source.read(buffer, 0, buffer.length)) > 0; ) played.write(buffer, 0, n);
            source.close();
            assertArrayEquals(iptv.segments(-1), played.toByteArray());
            // Deleting the recording must also remove its file from the share.
            RecordingScheduler.delete2(app, row);
            assertFalse(file.exists());
        }
    }

    @Test
    public void networkWritesReconnectAfterADropAndGiveUpAfterThreeFailures() throws Exception {
        NetworkFolder folder = savedFolder();
        String id = UUID.randomUUID().toString();
        // The sink writes to "<id>.ts.part" under tv/, as the read below shows.
        NetworkFileSink sink = new NetworkFileSink(folder, id, false);
        OutputStream out = sink.openOutputStream();
        byte[] first = new byte[1000], second = new byte[1000];
        Arrays.fill(first, (byte) 1);
        Arrays.fill(second, (byte) 2);
        out.write(first);
        // Closing the session stands for a dropped connection. The next write must reconnect and
        // append, giving 2000 bytes where byte 999 is 1 and byte 1000 is 2.
        sink.session.close();
        out.write(second);
        assertEquals(2000, sink.size());
        byte[] written = Files.readAllBytes(new File(share, "tv/" + id + ".ts.part").toPath());
        assertEquals(2000, written.length);
        assertEquals(1, written[999]);
        assertEquals(2, written[1000]);
        // With a wrong password the next reconnect cannot log in, so the write must throw with the
        // user-facing message.
        folder.password = "wrong";
        sink.session.close();
        try {
            out.write(second);
            fail("a write went on without the share");
        } catch (IOException expected) {
            assertEquals("Network recording was interrupted. Check the share connection.", expected.getMessage());
        }
        sink.close();
    }

    /** A folder on the share saved as the recording target, as SmbFolderDialog saves one. */
    private NetworkFolder savedFolder() throws Exception {
        // The folder points at rec/tv on the local smbd.
        NetworkFolder folder = NetworkFolder.parse("smb://127.0.0.1:" + port + "/rec/tv");
        folder.username = USER;
        folder.password = PASSWORD;
        folder.save(app);
        // commit writes at once, so code that runs right after reads the new target.
        app.getSharedPreferences("library", 0).edit().putString("recording_target", "smb:" + folder.id).commit();
        return folder;
    }

    /**
     * Searches the windows from last to first, so a later-listed window wins over an earlier one
     * that shows the same text.
     */
    private static void click(String text) {
        List<View> windows = Screen.windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i), text);
            if (found != null) {
                found.performClick();
                return;
            }
        }
        throw new AssertionError("nothing shows " + text + ": " + Screen.texts());
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
