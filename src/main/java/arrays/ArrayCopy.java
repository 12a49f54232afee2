/*
 * Copies a range of an object array into another (or the same) array, as FixturesCache's holder
 * array uses it to open a slot: the elements from start up to end go to destination from
 * destinationOffset on. Overlapping ranges are copied as if through a temporary array.
 */
package arrays;

public final class ArrayCopy {
    private ArrayCopy() {
    }

    public static void copyRange(int destinationOffset, int start, int end, Object[] source, Object[] destination) {
        System.arraycopy(source, start, destination, destinationOffset, end - start);
    }
}
