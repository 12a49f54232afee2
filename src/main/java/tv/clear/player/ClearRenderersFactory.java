/*
 * Renderer factory that wraps the audio sink returned by super.buildAudioSink in an
 * EntitlementVerifier when wrapVideo is set. In buildVideoRenderers it adds one video renderer to
 * the output list, configured with the given handler and listener and built as a
 * TimeOffsetRenderer bound to listener.
 */
package tv.clear.player;

import android.content.Context;
import android.os.Handler;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.ArrayList;

public final class ClearRenderersFactory extends DefaultRenderersFactory {
    public final boolean wrapVideo;
    public final DelayFormat listener;

    public ClearRenderersFactory(Context context, boolean wrapVideo, DelayFormat listener) {
        super(context);
        this.wrapVideo = wrapVideo;
        this.listener = listener;
    }

    @Override
    protected final AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
        AudioSink renderer = super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams);
        if (this.wrapVideo) {
            // The cast requires super.buildAudioSink to return a DefaultAudioSink whenever wrapVideo
            // is true.
            return new EntitlementVerifier((DefaultAudioSink)renderer);
        }
        return renderer;
    }

    @Override
    protected final void buildVideoRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener, long allowedVideoJoiningTimeMs, ArrayList<Renderer> out) {
        // Takes the factory's codec adapter factory before the fixed values and event wiring are
        // set.
        MediaCodecVideoRenderer.Builder renderer = new MediaCodecVideoRenderer.Builder(context)
                .setCodecAdapterFactory(getCodecAdapterFactory())
                .setAllowedJoiningTimeMs(5000L)
                .setEventHandler(eventHandler)
                .setEventListener(eventListener)
                .setMaxDroppedFramesToNotify(50);
        DelayFormat listener = this.listener;
        out.add(new TimeOffsetRenderer(renderer, listener));
    }
}
