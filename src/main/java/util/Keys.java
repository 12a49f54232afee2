/*
 * The key an attribute is resolved under.
 */
package util;

import model.Attribute;

public final class Keys {
    private Keys() { }

    public static Object keyOf(Attribute attribute) { return attribute.key; }
}
