/*
 * Applies the fixed overlay scale to the owner's progress row and ignores the incoming request.
 */
package app.dispatch;

public final class ScaleApplier implements Applier {

    public final Owner owner;
    public final float scale;

    public ScaleApplier(Owner owner, float scale) {
        this.owner = owner;
        this.scale = scale;
    }

    @Override
    public void apply(Request request) {
        owner.activity.progressRow.applyOverlayProgress(scale);
    }
}
