package tv.clear.player;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.AndroidKeyStoreStub;
import stubs.IptvStub;
import stubs.LicenceStub;
import stubs.SportsStub;

/**
 * The start: launches MainActivity under Robolectric with the stand-ins on loopback, lets the
 * main looper run, prints the texts on screen and writes target/start.png. Not part of the test
 * run; README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        AndroidKeyStoreStub.install();
        try (IptvStub iptv = IptvStub.start(); LicenceStub licence = LicenceStub.start();
                SportsStub sports = SportsStub.start()) {
            System.out.println("IPTV stub: " + iptv.url() + "/playlist.m3u (Xtream: user "
                    + iptv.user + ", password " + iptv.password + ")");
            if (Boolean.getBoolean("start.playlist")) {
                // The stub's M3U saved as a playlist, the way PlaylistDatabase refreshes one.
                try (PlaylistDatabase db = new PlaylistDatabase(RuntimeEnvironment.getApplication())) {
                    db.refreshPlaylist(new Playlist("stub", "IPTV stub", 0, "m3u", iptv.url() + "/playlist.m3u",
                            iptv.url() + "/guide.xml", "", "", ""), false);
                }
            }
            Robolectric.buildActivity(MainActivity.class).setup();
            Screen.settle(3000);
            System.out.println("---- on screen ----");
            for (String text : Screen.texts()) System.out.println(text);
            File png = new File("target/start.png");
            Screen.png(png, 1920, 1080);
            System.out.println("---- window written to " + png.getPath());
        }
    }
}
