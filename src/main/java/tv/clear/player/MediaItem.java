/*
 * Channel or media entry made of eight final identity fields set by the constructor, plus mutable
 * flags and metadata with defaults. copy builds a new entry from the same constructor values and
 * then copies every mutable field across, so later changes to the copy's flags, strings or numbers
 * leave the original unchanged.
 */
package tv.clear.player;

import java.util.Collections;
import java.util.List;

public final class MediaItem {
    public final String id;
    public final String name;
    public final String url;
    public final String image;
    public final String thumb;
    public final String extra;
    public final String parent;
    public final int index;
    public boolean favorite;
    public boolean selected;
    public boolean hidden;
    /**
     * Both indices stay at -1 until they are assigned.
     */
    public int startIndex = -1;
    public int endIndex = -1;
    public String sourceType = "legacy";
    public String title = "Current playlist";
    /**
     * Starts as Collections.emptyList(), which cannot be modified, so content must come from
     * assigning a new list.
     */
    public List<Programme> children = Collections.emptyList();
    public String description = "";
    public String poster = "";
    public int state;
    public String genre = "";
    public String author = "";
    public int viewCount;
    public int weight;
    public String quality = "auto";
    public String notes = "";
    /**
     * Boxed Integer, so it can be null, unlike the other numeric fields.
     */
    public Integer groupId;
    public int rank;

    public MediaItem(String id, String name, String url, String image, String thumb, String extra, String parent, int index) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.image = image;
        this.thumb = thumb;
        this.extra = extra;
        this.parent = parent;
        this.index = index;
    }

    public final MediaItem copy() {
        MediaItem item = new MediaItem(this.id, this.name, this.url, this.image, this.thumb, this.extra, this.parent, this.index);
        item.favorite = this.favorite;
        item.selected = this.selected;
        item.hidden = this.hidden;
        item.startIndex = this.startIndex;
        item.endIndex = this.endIndex;
        item.sourceType = this.sourceType;
        item.title = this.title;
        // Only the list reference is copied, so the copy and the original share one children list.
        item.children = this.children;
        item.description = this.description;
        item.poster = this.poster;
        item.state = this.state;
        item.genre = this.genre;
        item.author = this.author;
        item.viewCount = this.viewCount;
        item.weight = this.weight;
        item.quality = this.quality;
        item.notes = this.notes;
        item.groupId = this.groupId;
        item.rank = this.rank;
        return item;
    }
}
