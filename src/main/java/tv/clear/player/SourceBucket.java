/*
 * The empty bucket that SportsMapperFunction makes for its factory kind; no caller fills it yet.
 */
package tv.clear.player;

public final class SourceBucket {
}
