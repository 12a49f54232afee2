/*
 * Exercises first-time playlist setup through Robolectric: the welcome screen's Add playlist, the
 * M3U and Xtream forms with their error feedback, and the Pro limit on a second playlist. It also
 * covers the account JSON reader and adding a playlist by HTTP from a phone through the setup
 * dialog's pairing server. Most tests begin with start, fill fields found by tag with type, press
 * setup_next with click, and wait with until on the activity's busy flag or a preference. The
 * phone test instead puts the activity on a fake Wi-Fi network first, so the pairing server gets a
 * network address, and then talks to it with call.
 */
package tv.clear.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.IptvStub;

/** Adding a playlist from the start: the welcome choice, the two-step setup form, the main list. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistSetupTest {

    @Test
    public void m3uWithGuideShowsItsChannels() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            MainActivity activity = start();
            click("setup_type_m3u");
            type("m3u_url", iptv.url() + "/playlist.m3u");
            type("guide_url", iptv.url() + "/guide.xml");
            click("setup_next");
            // The playlist is saved and its guide imported from the given XMLTV URL.
            until(() -> activity.prefs.getString("guide_phase_" + activity.selectedPlaylist, "").equals("ready"));
            assertTrue(shown(activity).toString(), shown(activity).containsAll(List.of("News One", "Sport Arena")));
            // A successful setup closes the form.
            assertFalse(activity.setupDialog.isShowing());
        }
    }

    @Test
    public void xtreamAccountShowsItsChannelsAndASecondPlaylistNeedsPro() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            MainActivity activity = start();
            // The stub's own account details pass the login.
            xtream(activity, iptv.url(), iptv.user, iptv.password);
            assertTrue(shown(activity).toString(), shown(activity).containsAll(List.of("News One", "Cinema Classics")));
            // Grouped under the account's category names.
            assertTrue(Screen.texts().toString(), Screen.texts().containsAll(List.of("News", "Sport", "Movies")));
            // Pro is locked: the form is refused with the upgrade message and nothing is saved.
            activity.promptPlaylistSetup();
            Screen.settle(300);
            click("setup_type_m3u");
            type("m3u_url", iptv.url() + "/playlist.m3u");
            click("setup_next");
            // The refusal comes from background work, so the test waits for busy to clear before
            // reading the feedback.
            until(() -> !activity.busy);
            assertTrue(feedback().startsWith("Adding a second playlist requires ViewGo Pro."));
            // Only the Xtream playlist stays stored.
            assertEquals(1, activity.playlistDb.loadPlaylists().size());
        }
    }

    @Test
    public void rejectedLoginAndBrokenListShowTheirErrors() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            MainActivity activity = start();
            xtream(activity, iptv.url(), iptv.user, "wrong");
            assertTrue(feedback().startsWith("Provider login was rejected. Check the account details."));
            // The stub never saw a stream list request, so a rejected login stops setup before
            // channels are fetched.
            assertFalse(iptv.requests.toString(), iptv.requests.toString().contains("get_live_streams"));
            // setup_back returns from the Xtream form to the choice of playlist type.
            click("setup_back");
            click("setup_type_m3u");
            // The M3U form then gets a URL whose content fails to load as a playlist; the error is
            // shown and nothing is stored.
            type("m3u_url", iptv.url() + "/live/demo/secret/101.m3u8");
            click("setup_next");
            until(() -> !activity.busy);
            assertTrue(feedback().startsWith("Could not load this playlist."));
            assertTrue(activity.playlistDb.loadPlaylists().isEmpty());
        }
    }

    @Test
    public void accountReaderRefusesRejectedOrInactiveAccounts() throws Exception {
        // allowed_output_formats supplies the output format when auth is true and the status is
        // active.
        assertEquals("m3u8", account("{\"user_info\":{\"auth\":\"true\",\"status\":\"active\","
                + "\"allowed_output_formats\":[\"m3u8\"]}}").outputFormat);
        // A numeric auth with an expired status, and JSON with no user_info, are both refused as
        // PlaylistIoException; JSON cut off midway fails as a plain IOException.
        assertThrows(PlaylistIoException.class, () -> account("{\"user_info\":{\"auth\":1,\"status\":\"Expired\"}}"));
        assertThrows(PlaylistIoException.class, () -> account("{\"server_info\":{\"url\":\"x\"}}"));
        assertThrows(IOException.class, () -> account("{\"user_info\":{\"auth\":"));
    }

    @Test
    public void phonePostAddsThePlaylistAndStatusReportsIt() throws Exception {
        try (IptvStub iptv = IptvStub.start()) {
            // Built directly rather than through start, which would press Add playlist before
            // onWifi has set up the network.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            String address = onWifi(activity);
            until(() -> !activity.loadingLibrary);
            click("welcome_add");
            // The dialog's pairing server; its token is what call sends as X-Clear-TV-Token.
            PairingServer server = activity.setupDialog.qrServer;
            String base = "http://" + server.host;
            // The form shows the server's base URL followed by a slash and a line break.
            assertTrue(Screen.texts().toString(), Screen.texts().toString().contains(base + "/\n"));
            // The host begins with the Wi-Fi address from onWifi, followed by a colon and the
            // port.
            assertTrue(server.host.startsWith(address + ":"));
            assertNotNull(activity.setupDialog.qrImage.getDrawable());
            // A wrong token on /status is refused with 403.
            assertEquals(403, call(base + "/status", "wrong-token", null)[0]);
            // The POST is accepted with 202 and the playlist is added afterwards, which until
            // waits for through server.state.
            assertEquals(202, call(base + "/playlist", server.token, "{\"type\":\"m3u\",\"name\":\"Phone\",\"url\":\""
                    + iptv.url() + "/playlist.m3u\",\"guide\":\"\"}")[0]);
            until(() -> server.state.equals("success"));
            // /status with the right token reports the state as JSON.
            assertEquals("{\"state\":\"success\"}", call(base + "/status", server.token, null)[1]);
            assertTrue(shown(activity).toString(), shown(activity).contains("News One"));
            assertEquals("Phone", activity.playlistDb.loadPlaylists().get(0).name);
            // The form stays 2 s for the phone to read the result, then closes with its server.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertFalse(activity.setupDialog.isShowing());
            assertTrue(server.closed);
        }
    }

    /**
     * Reads account JSON through AppUtils.parseUserInfo from a UTF-8 reader over the given text.
     */
    private static g0.AccountFormat account(String json) throws IOException {
        return AppUtils.parseUserInfo(new InputStreamReader(
                new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
    }

    /**
     * Puts the activity on a Wi-Fi network whose address is 0.0.0.0: not a loopback address, so
     * the setup server accepts it, yet it reaches only this machine, so no traffic leaves it.
     */
    private static String onWifi(Context context) throws Exception {
        Inet4Address address = (Inet4Address) InetAddress.getByName("0.0.0.0");
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        // The active network gets Wi-Fi capabilities and then a link address with a /24 prefix,
        // both through Robolectric's shadows.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        LinkProperties properties = new LinkProperties();
        properties.addLinkAddress(new LinkAddress(address, 24));
        shadowOf(connectivity).setLinkProperties(network, properties);
        return address.getHostAddress();
    }

    /** A GET, or a JSON POST when body is given, with the setup token; gives the status and body. */
    private static Object[] call(String url, String token, String body) throws IOException {
        // X-Clear-TV-Token carries the setup token on both GET and POST.
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestProperty("X-Clear-TV-Token", token);
        // With a body, setDoOutput turns the request into a POST, sent as UTF-8 JSON.
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = http.getResponseCode();
        // For status codes of 400 and above the body is in the error stream, which may be null;
        // the text is then empty.
        InputStream in = code < 400 ? http.getInputStream() : http.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        http.disconnect();
        // The code is boxed as an Integer, so assertEquals against an int literal compares the two
        // as Objects.
        return new Object[] {code, text};
    }

    private static void xtream(MainActivity activity, String server, String user, String password) throws Exception {
        click("setup_type_xtream");
        type("xtream_server", server);
        type("xtream_username", user);
        type("xtream_password", password);
        click("setup_next");
        // A successful login and a rejected one both end with busy cleared.
        until(() -> !activity.busy);
    }

    /** Runs the main looper until the app's background work has got as far as done says. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // While done is false, up to 200 settles of 100 run, then one settle of 300; a timeout is
        // not reported here but by the assertion that follows.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Screen.settle(100);
        Screen.settle(300);
    }

    private static String feedback() {
        // The setup form's feedback line, read by its tag.
        return ((TextView) Screen.tagged("source_feedback")).getText().toString();
    }

    /** Opens the app with no playlist and takes the welcome choice's Add playlist. */
    private static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the library load before pressing welcome_add, then settles so the setup form
        // appears.
        until(() -> !activity.loadingLibrary);
        click("welcome_add");
        Screen.settle(300);
        return activity;
    }

    private static void click(String tag) throws Exception {
        // Each click settles the looper for 200 so that the click's follow-up runs before the next
        // step.
        Screen.tagged(tag).performClick();
        Screen.settle(200);
    }

    private static void type(String tag, String text) {
        ((EditText) Screen.tagged(tag)).setText(text);
    }

    private static List<String> shown(MainActivity activity) {
        List<String> names = new ArrayList<>();
        // Names of the channel rows currently attached to channelList, in screen order.
        for (int i = 0; i < activity.channelList.getChildCount(); i++) {
            names.add(((ChannelRowView) activity.channelList.getChildAt(i)).channel.name);
        }
        return names;
    }
}
