/*
 * The session link between MainActivity and its player that TaskRunner's task 6 builds once the
 * player is ready, with lock the monitor shared by every link.
 */
package app.dispatch;

import android.content.Context;
import android.os.Bundle;

import androidx.media3.common.Player;

import datasource.DataSourceFactory;
import metadata.PlaybackListener;
import session.MediaSessionParams;

public final class PlayerBuilder {
    public static final Object lock = new Object();

    public PlayerBuilder(Context context, Player player, PlaybackListener callback, PlaybackListener commands,
            PlaybackListener buttons, MediaSessionParams params, Bundle tokenExtras, Bundle sessionExtras,
            DataSourceFactory loader) {
    }
}
