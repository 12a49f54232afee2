/*
 * The audio renderer side that PlayerAdapter's sink-error kind reports to: it holds the renderer's
 * event dispatcher, which Media3's MediaCodecAudioRenderer keeps private.
 */
package renderer;

import androidx.media3.exoplayer.audio.AudioRendererEventListener;

public class AudioRendererHostHolder {
    public AudioRendererEventListener.EventDispatcher eventDispatcher;
}
