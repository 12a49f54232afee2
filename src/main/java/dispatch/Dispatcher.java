/*
 * The configuration source that ScopedResources dispatches with.
 */
package dispatch;

import config.ConfigSource;

public class Dispatcher implements ConfigSource {
}
