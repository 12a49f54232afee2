/*
 * Builds the one-line summary shown for a settings entry. get picks the formatter by kind: 0 is
 * the audio delay, 1 the guide density, 2 the buffer profile and 3 the volume control, and every
 * other kind gives the channel-key setting. Each call reads the preferences or the audio sync
 * again, so the text always matches the current value.
 */
package tv.clear.player;

import java.util.function.Supplier;

import helpers.StringBuilderHelper;

/**
 * Supplies the summary text of one settings entry, chosen by kind.
 */
public final class AudioSummaryProvider implements Supplier {
  public final int kind;
  public final MainActivity activity;

  public AudioSummaryProvider(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  /**
   * Formats the current audio-sync delay.
   */
  private String audioDelayValue() {
    return "Audio shift \u00b7 " + DelayFormat.formatDelay(activity.audioSync.value);
  }

  /**
   * Describes the selected guide row density.
   */
  private String guideDensityValue() {
    // When roomy_guide has never been stored, it defaults to false, so "Comfortable" is shown.
    return "Guide rows \u00b7 " + (activity.prefs.getBoolean("roomy_guide", false) ? "Roomy" : "Comfortable");
  }

  /**
   * Names the configured streaming buffer profile.
   */
  private String bufferProfileValue() {
    String[] profiles = new String[]{"Balanced", "Faster start", "Stable connection"};
    int stored = activity.prefs.getInt("buffer_profile", 0);
    int selected;
    // A stored value outside 0..2 falls back to index 0. For example, a stored 5 shows "Balanced"
    // instead of running past the end of the three-entry array.
    if (stored >= 0 && stored <= 2) {
      selected = stored;
    } else {
      selected = 0;
    }

    return StringBuilderHelper.appendAndBuild(new StringBuilder("Buffer \u00b7 "), profiles[selected], "\nChange takes effect on the next tune");
  }

  /**
   * Describes who controls final stream volume.
   */
  private String volumeControlValue() {
    // app_volume defaults to true, so the decoded-audio wording is used until the preference is
    // cleared.
    return "Volume control \u00b7 " + (activity.prefs.getBoolean("app_volume", true) ? "ViewGo (decoded audio)" : "TV / receiver (passthrough)");
  }

  /**
   * Describes whether channel keys listen while full-screen playback is visible.
   */
  private String remoteChannelKeysValue() {
    // remote_zap defaults to true, so this reads "On" until the preference is turned off.
    return "Up / Down changes channel in full screen \u00b7 " + (activity.prefs.getBoolean("remote_zap", true) ? "On" : "Off");
  }

  @Override
  public final Object get() {
    switch (kind) {
      case 0:
        return audioDelayValue();
      case 1:
        return guideDensityValue();
      case 2:
        return bufferProfileValue();
      case 3:
        return volumeControlValue();
      default:
        return remoteChannelKeysValue();
    }
  }
}
