/*
 * Value key made of a catalogue key and a boolean flag. Two keys are equal only when both parts
 * match, and the hash combines both parts. toString lists the fields under the names a and b.
 */
package tv.clear.player;

import java.util.Objects;

import helpers.StringBuilderHelper;

/**
 * Pairs a catalogue key with a flag.
 */
public final class GroupFlagKey extends StringBuilderHelper {
  public final CatalogueCacheKey group;
  public final boolean flag;

  public GroupFlagKey(CatalogueCacheKey group, boolean flag) {
    this.group = group;
    this.flag = flag;
  }

  @Override
  public final boolean equals(Object other) {
    if (other instanceof GroupFlagKey) {
      GroupFlagKey key = (GroupFlagKey) other;
      if (this.flag == key.flag && Objects.equals(this.group, key.group)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public final int hashCode() {
    return Objects.hashCode(this.group) + Boolean.hashCode(this.flag) * 31;
  }

  @Override
  public final String toString() {
    Object flagValue = this.flag;
    Object groupValue = this.group;
    Object[] values = new Object[]{groupValue, flagValue};
    String[] names;
    // The literal "a;b" is never empty, so this always splits into the two names a and b, matching
    // the two values by index.
    if ("a;b".length() == 0) {
      names = new String[0];
    } else {
      names = "a;b".split(";");
    }

    StringBuilder builder = new StringBuilder();
    builder.append(GroupFlagKey.class.getSimpleName());
    builder.append("[");

    // Example: a group that prints as G with the flag true gives "GroupFlagKey[a=G, b=true]".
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
