/*
 * An attribute that ValueBinder resolves a value for.
 */
package model;

public class Attribute {
    public String key;
}
