/*
 * Tests StreamRetryController's retry rules and BufferConfig's profiles without real playback.
 * watch wraps a dynamic-proxy Player that wants to play and stays in one state. It records
 * reconnects in a counter and the messages in shown, adding a "final: " prefix to last messages,
 * then starts the controller. The tests advance the paused main looper with idle and check which
 * reconnects and messages have happened. The last test builds a MainActivity to check that each
 * buffer profile builds a player and that the app volume setting reaches the player.
 */
package tv.clear.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reconnect rules of StreamRetryController and its watchdogs, and the live player's buffer profiles. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    /**
     * Messages in the order the controller reported them, each last one prefixed with "final: ".
     */
    private final List<String> shown = new ArrayList<>();
    /**
     * Counts reconnect callbacks across every controller a test creates.
     */
    private int reconnects;

    @Test
    public void reconnectsBackOffOneTwoFourEightSecondsThenGiveUp() {
        StreamRetryController watchdog = watch(Player.STATE_IDLE);
        // The wait before attempt k is 1000 << k ms: 1000, 2000, 4000, then 8000. For k = 2,
        // nothing happens at 3999 ms and the third reconnect runs at 4000 ms.
        for (int attempt = 0; attempt < 4; attempt++) {
            watchdog.onPlayerError(http(503));
            idle((1000L << attempt) - 1);
            assertEquals(attempt, reconnects);
            idle(1);
            assertEquals(attempt + 1, reconnects);
        }
        // An error after the fourth reconnect ends retrying with a final message.
        watchdog.onPlayerError(http(503));
        assertEquals("final: This stream is still unavailable. Choose Retry stream or another channel.", last());
        // A retry still pending when the player is released never runs.
        StreamRetryController released = watch(Player.STATE_IDLE);
        released.onPlayerError(http(503));
        released.close();
        // 2000 ms is past the first retry's 1000 ms delay, so a retry that was not cancelled would
        // have raised the count to 5.
        idle(2000);
        assertEquals(4, reconnects);
    }

    @Test
    public void errorsAreRetriedOrExplainedByKind() {
        String retry = "Reconnecting · attempt 1 of 4…";
        // Each call uses a fresh controller. HTTP 503, falling behind the live window and a
        // connection timeout start retry 1; a 404, a decoder init failure and a malformed
        // container each end with their own final message.
        assertEquals(retry, firstMessage(http(503)));
        assertEquals(retry, firstMessage(error(PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW)));
        assertEquals(retry, firstMessage(error(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT)));
        assertEquals("final: The provider rejected or could not find this stream. Check your playlist account or choose another channel.", firstMessage(http(404)));
        assertEquals("final: This device could not decode this stream. Try an HD channel or another stream.", firstMessage(error(PlaybackException.ERROR_CODE_DECODER_INIT_FAILED)));
        assertEquals("final: This stream could not play. Choose Retry stream or another channel.", firstMessage(error(PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED)));
    }

    @Test
    public void withoutANetworkTheReconnectWaitsForOne() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The original network is kept so the test can restore it below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        StreamRetryController watchdog = watch(Player.STATE_IDLE);
        watchdog.onPlayerError(http(503));
        // With no network, the reconnect is held back for 3000 ms and the waiting message shows.
        // Once the network is back, the first attempt runs within the next 3000 ms.
        idle(3000);
        assertEquals(0, reconnects);
        assertEquals("Waiting for a network connection…", last());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        idle(3000);
        assertEquals(1, reconnects);
        assertEquals("Reconnecting · attempt 1 of 4…", last());
    }

    @Test
    public void twentySecondsOfBufferingStartAReconnect() {
        watch(Player.STATE_BUFFERING);
        // The stall check first runs 5 s after start and sees the buffering begin.
        idle(24_999);
        assertTrue(shown.toString(), shown.isEmpty());
        idle(1);
        assertEquals(List.of("Reconnecting · attempt 1 of 4…"), shown);
    }

    @Test
    public void bufferProfilesAndVolumeControlShapeTheLivePlayer() {
        // Levels 0, 1 and 2 are Balanced, Faster start and Stable connection.
        BufferConfig balanced = BufferConfig.forLevel(0), faster = BufferConfig.forLevel(1), stable = BufferConfig.forLevel(2);
        // Faster start begins playing on less buffered media than Balanced and Stable connection on
        // more, which also keeps the most.
        assertTrue(faster.lowLimit < balanced.lowLimit && balanced.lowLimit < stable.lowLimit);
        assertTrue(faster.highLimit < balanced.highLimit && balanced.highLimit < stable.highLimit);
        assertTrue(faster.endLimit < balanced.endLimit && balanced.endLimit < stable.endLimit);
        // A stored profile out of range plays as Balanced.
        for (int level : new int[]{-1, 3}) {
            BufferConfig other = BufferConfig.forLevel(level);
            assertEquals(List.of(balanced.startLimit, balanced.endLimit, balanced.lowLimit, balanced.highLimit),
                    List.of(other.startLimit, other.endLimit, other.lowLimit, other.highLimit));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The load control takes every profile's limits.
        for (int level = 0; level < 3; level++) main.buildPlayer(main, level, true).release();
        // A stored level of 40 becomes a player volume of 0.4 when the channel is tuned.
        main.prefs.edit().putInt("app_volume_level", 40).apply();
        main.tuneChannel(new MediaItem("c1", "Harbour News", "News", "", "http://127.0.0.1:9/c1.ts", "", "", 0), false);
        assertEquals(0.4f, main.player.getVolume(), 0f);
        // Volume control switched to the TV retunes the channel at full gain.
        new ActivityActionRunnable(main, 17).run();
        assertEquals(1f, main.player.getVolume(), 0f);
    }

    /** A controller started on a player that wants to play and stays in the given state. */
    private StreamRetryController watch(int state) {
        // Answers only these four methods. Every other call returns null, which a proxy turns into
        // a NullPointerException for a primitive return type, so these tests fail if the
        // controller reads any other primitive-valued Player method.
        Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[]{Player.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getPlayWhenReady" -> true;
                    case "getPlaybackState" -> state;
                    case "getCurrentPosition" -> 0L;
                    case "isPlaying" -> false;
                    default -> null;
                });
        // The reconnect callback only counts. The message callback records each message, marking
        // last ones.
        StreamRetryController watchdog = new StreamRetryController(RuntimeEnvironment.getApplication(), player,
                () -> reconnects++, (message, last) -> shown.add(last ? "final: " + message : message));
        // start begins the controller's watchdogs, which the buffering test depends on.
        watchdog.start();
        return watchdog;
    }

    private String firstMessage(PlaybackException error) {
        shown.clear();
        watch(Player.STATE_IDLE).onPlayerError(error);
        // Throws IndexOutOfBoundsException if the error produced no message.
        return shown.get(0);
    }

    private String last() {
        return shown.get(shown.size() - 1);
    }

    private static PlaybackException http(int status) {
        // The cause carries the HTTP status, and the error code marks it as a bad HTTP status.
        return new PlaybackException("", new HttpDataSource.InvalidResponseCodeException(status, null, null,
                Collections.emptyMap(), new DataSpec(Uri.parse("http://127.0.0.1:9/live.ts")), new byte[0]),
                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
    }

    private static PlaybackException error(int code) {
        return new PlaybackException("", null, code);
    }

    private static void idle(long millis) {
        // Runs every main-looper task due within the time. The Player proxy has no thread of its
        // own, so nothing else needs settling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
