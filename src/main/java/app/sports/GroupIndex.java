/*
 * The per-holder record that FixturesCache's holder map keeps: flag bits (1, 4 for PRE, 8 for
 * POST) and the pre- and post-layout infos. Records come from obtain() and go back to pool once
 * cleared.
 */
package app.sports;

import androidx.core.util.Pools;
import androidx.recyclerview.widget.RecyclerView.ItemAnimator.ItemHolderInfo;

public final class GroupIndex {
    public static final Pools.SimplePool<GroupIndex> pool = new Pools.SimplePool<>(20);

    public int flags;
    public ItemHolderInfo preInfo;
    public ItemHolderInfo postInfo;

    // A pooled record when one is free, else a new one.
    public static GroupIndex obtain() {
        GroupIndex record = pool.acquire();
        return record == null ? new GroupIndex() : record;
    }
}
