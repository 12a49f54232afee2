/*
 * The marker that LongKeyedArray keeps in a value slot whose entry was removed, until the array
 * is compacted.
 */
package collection;

public final class ArraySentinels {
    public static final Object DELETED = new Object();

    private ArraySentinels() {
    }
}
