/*
 * One bounds test that FixturesCache reuses: the parent's and the child's start and end, and the
 * flags that say which comparisons must hold. Each 4-bit group of flags is for one pair, from the
 * lowest: child start to parent start, child start to parent end, child end to parent start,
 * child end to parent end; in a group, bit 1 allows greater, 2 equal and 4 less. A group with no
 * bit set is not tested.
 */
package app.sports;

public final class BoundsState {
    public int parentStart;
    public int parentEnd;
    public int childStart;
    public int childEnd;
    public int flags;

    public boolean matches() {
        return allows(0, childStart, parentStart) && allows(4, childStart, parentEnd)
                && allows(8, childEnd, parentStart) && allows(12, childEnd, parentEnd);
    }

    private boolean allows(int shift, int child, int parent) {
        if ((flags & (7 << shift)) == 0) {
            return true;
        }
        int relation = child > parent ? 1 : child == parent ? 2 : 4;
        return (flags & (relation << shift)) != 0;
    }
}
