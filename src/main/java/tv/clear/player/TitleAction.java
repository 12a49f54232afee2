/*
 * Starts movie playback for a title from its first source; mode 0 passes false as the second
 * startPlayback argument, every other mode passes true. sources must be non-empty.
 */
package tv.clear.player;

public final class TitleAction implements Runnable {
  public final VodLibraryActivity activity;
  public final int mode;
  public final Quad[] sources;
  public final XtreamVod.Title title;
  public TitleAction(VodLibraryActivity activity, XtreamVod.Title title, Quad[] sources, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.title = title;
    this.sources = sources;
  }
  @Override
  public final void run() {
    switch (mode) {
      default:
        activity.startPlayback(activity.movieRequest(title, sources[0]), true);
        break;
      case 0:
        activity.startPlayback(activity.movieRequest(title, sources[0]), false);
    }
  }
}
