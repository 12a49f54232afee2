/*
 * A map from long keys to objects kept in two parallel arrays, keys sorted in the first count
 * slots. A removed entry leaves ArraySentinels.DELETED in its value slot and sets garbage; size and
 * valueAt compact those slots out first, so the indexes they use count live entries only.
 * FixturesCache fills and searches the arrays itself.
 */
package collection;

public final class LongKeyedArray {
    public long[] keys;
    public Object[] values;
    public int count;
    public boolean garbage;

    public int size() {
        if (garbage) {
            compact();
        }
        return count;
    }

    public Object valueAt(int index) {
        if (garbage) {
            compact();
        }
        return values[index];
    }

    // Moves the live entries left in order and clears the slots left behind.
    private void compact() {
        int kept = 0;
        for (int i = 0; i < count; i++) {
            Object value = values[i];
            if (value != ArraySentinels.DELETED) {
                if (i != kept) {
                    keys[kept] = keys[i];
                    values[kept] = value;
                    values[i] = null;
                }
                kept++;
            }
        }
        garbage = false;
        count = kept;
    }
}
