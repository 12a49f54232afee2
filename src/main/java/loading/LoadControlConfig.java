/*
 * The image loading setup that TaskRunner's task 6 builds from its options for the session link.
 */
package loading;

import selection.TrackSelectorOptions;

public final class LoadControlConfig {
    public LoadControlConfig(TrackSelectorOptions options) {
    }
}
