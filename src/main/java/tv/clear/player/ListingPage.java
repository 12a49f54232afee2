/*
 * Plain mutable holder for one page of entries, with its offset, total count, page size, token and
 * index.
 */
package tv.clear.player;

import java.util.ArrayList;

public final class ListingPage {
    public ArrayList entries;
    public long offset;
    public long totalCount;
    public int pageSize;
    public String token;
    public int pageIndex;
}
