/*
 * Where ScopedResources takes its configuration from; the one kind it uses is a Dispatcher.
 */
package config;

public interface ConfigSource {
}
