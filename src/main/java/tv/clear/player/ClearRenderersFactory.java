/*
 * Renderer factory that wraps the renderer returned by super.a in an EntitlementVerifier when
 * wrapVideo is set. In b it adds one b1.j_2 renderer to the output list, configured with the given
 * handler and listener and wrapped in a TimeOffsetRenderer bound to listener.
 */
package tv.clear.player;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

public final class ClearRenderersFactory extends j0.i_2 {
    public final boolean wrapVideo;
    public final DelayFormat listener;

    public ClearRenderersFactory(Context context, boolean wrapVideo, DelayFormat listener) {
        super(context);
        this.wrapVideo = wrapVideo;
        this.listener = listener;
    }

    @Override
    public final l0.v_2 a(Context context) {
        l0.v_2 renderer = super.a(context);
        if (this.wrapVideo) {
            // The cast requires super.a to return an l0.m0_2 whenever wrapVideo is true.
            return new EntitlementVerifier((l0.m0_2)renderer);
        }
        return renderer;
    }

    @Override
    public final void b(Context context, Handler eventHandler, j0.b0_2 audioRendererEventListener, ArrayList out) {
        b1.j_2 renderer = new b1.j_2(context);
        // Copies the inherited field b onto the renderer before the fixed values and event wiring
        // are set.
        renderer.c = this.b;
        renderer.d = 5000L;
        renderer.e = eventHandler;
        renderer.f = audioRendererEventListener;
        renderer.g = 50;
        DelayFormat listener = this.listener;
        out.add(new TimeOffsetRenderer(renderer, listener));
    }
}
