/*
 * Pairs two public int arrays, primary and secondary, each allocated with ten elements whatever
 * argument the constructor receives.
 */
package app.buffers;

public final class DoubleBuffer {

    public final int[] primary;
    public final int[] secondary;

    // Every variant currently allocates the same buffer sizes.
    public DoubleBuffer(int dummy) {
        switch (dummy) {
            case 1: default:
                primary = new int[10];
                secondary = new int[10];
        }
    }
}
