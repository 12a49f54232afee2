/*
 * Filters cache file names in a directory listing, using the rule chosen by kind. For example,
 * kind 1 accepts "guide-1.xml" but not "guide.xml", and any kind other than 0, 1 or 2 keeps only
 * .json files.
 */
package tv.clear.player;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filename filters for cache files, chosen by kind.
 */
public final class CacheFileFilter implements FilenameFilter {
  public final int kind;

  public CacheFileFilter(int kind) {
    this.kind = kind;
  }

  @Override
  public final boolean accept(File folder, String name) {
    switch (kind) {
      case 0:
        return name.endsWith(".img");
      case 1:
        return name.startsWith("guide-") && name.endsWith(".xml");
      case 2:
        return name.endsWith(".json") || name.endsWith(".tmp");
      default:
        return name.endsWith(".json");
    }
  }
}
