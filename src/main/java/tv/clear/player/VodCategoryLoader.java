/*
 * Fetches the provider's category list for the library screen, asking for series or VOD categories
 * depending on the activity's showMode at call time. The body is decoded as UTF-8 and parsed by
 * parseCategoryNames. An IOException or IllegalStateException gives an empty map instead, and
 * try-with-resources always closes the stream.
 */
package tv.clear.player;

import app.player.adapter.XtreamCredentials;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Callable;

public final class VodCategoryLoader implements Callable {
    public final VodLibraryActivity activity;
    public final XtreamCredentials request;

    public VodCategoryLoader(VodLibraryActivity activity, XtreamCredentials request) {
        this.activity = activity;
        this.request = request;
    }

    public final Object call() {
        XtreamCredentials creds = this.request;
        boolean showMode = this.activity.showMode;
        try (StreamConnection response = AppUtils.openHttpStream(
                creds.apiUrl(showMode ? "get_series_categories" : "get_vod_categories"),
                4194304L, 5000, 5000, new String[]{"", ""})) {
            return AppUtils.parseCategoryNames(new InputStreamReader(response.stream, StandardCharsets.UTF_8));
        } catch (IOException | IllegalStateException error) {
            return Collections.emptyMap();
        }
    }
}
