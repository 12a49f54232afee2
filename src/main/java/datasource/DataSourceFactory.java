/*
 * The loader that TaskRunner's task 6 hands to the session link, made by kind from a
 * LoadControlConfig.
 */
package datasource;

import loading.LoadControlConfig;

public final class DataSourceFactory {
    public DataSourceFactory(int kind, LoadControlConfig config) {
    }
}
