/*
 * What ScaleApplier and ValueBinder change: the progress row of the owner's activity, which takes a
 * progress value, a seek position and an overlay scale.
 */
package app.dispatch;

public class Owner {
    public final Host activity;

    public Owner(Host activity) { this.activity = activity; }

    public static class Host {
        public final ProgressRow progressRow;

        public Host(ProgressRow progressRow) { this.progressRow = progressRow; }
    }

    public interface ProgressRow {
        void setProgress(int progress);

        void seekTo(long position);

        void applyOverlayProgress(float scale);
    }
}
