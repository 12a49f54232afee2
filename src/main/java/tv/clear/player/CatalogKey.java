/*
 * Value key made of a catalogue and a version number. Two keys are equal only when the catalogues
 * are equal and the versions match exactly. The hash adds 31 times the version's hash to the
 * catalogue's hash.
 */
package tv.clear.player;

import java.util.Objects;

import helpers.StringBuilderHelper;

/**
 * Pairs a catalogue with a version number.
 */
public final class CatalogKey extends StringBuilderHelper {
  public final XtreamVod.Catalogue catalog;
  public final long version;

  public CatalogKey(XtreamVod.Catalogue catalog, long version) {
    this.catalog = catalog;
    this.version = version;
  }

  @Override
  public final boolean equals(Object other) {
    if (other instanceof CatalogKey) {
      CatalogKey key = (CatalogKey) other;
      if (this.version == key.version && Objects.equals(this.catalog, key.catalog)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public final int hashCode() {
    // Long.hashCode XORs the upper 32 bits of the version with the lower 32 bits, so large
    // versions still change the hash.
    return Objects.hashCode(this.catalog) + Long.hashCode(this.version) * 31;
  }

  @Override
  public final String toString() {
    Long versionValue = this.version;
    XtreamVod.Catalogue catalogValue = this.catalog;
    Object[] values = new Object[]{catalogValue, versionValue};
    String[] names;
    // The literal is never empty, so the names are always a and b, in the same order as values.
    if ("a;b".length() == 0) {
      names = new String[0];
    } else {
      names = "a;b".split(";");
    }

    StringBuilder builder = new StringBuilder();
    builder.append(CatalogKey.class.getSimpleName());
    builder.append("[");

    // Example: version 3 prints as "CatalogKey[a=<catalog>, b=3]"; a comma goes only between
    // entries.
    for(int index = 0; index < names.length; ++index) {
      builder.append(names[index]);
      builder.append("=");
      builder.append(values[index]);
      if (index != names.length - 1) {
        builder.append(", ");
      }
    }

    builder.append("]");
    return builder.toString();
  }
}
