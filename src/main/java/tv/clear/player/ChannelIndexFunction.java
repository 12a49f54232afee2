/*
 * Maps an item to an integer key: for kind 0 the position of its playlist, otherwise whether a
 * channel matches a given id.
 */
package tv.clear.player;

import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Kind 0 needs a MainActivity context and scans playlistSources linearly. No match, including a
 * null sourceType, gives 0, the same value as a playlist at position 0.
 */
public final class ChannelIndexFunction implements ToIntFunction{
   /** Dispatch key: 0 gives the position of the item's playlist, anything else 0 for the matching channel and 1 otherwise. */ public final int kind;public final Object context;public ChannelIndexFunction(int kind,Object context){this.kind=kind;this.context=context;}@Override public int applyAsInt(Object arg){if(kind==0){MediaItem i=(MediaItem)arg;String sourceType=i.sourceType;int k=0;for(Playlist source:(List<Playlist>)((MainActivity)context).playlistSources)if(source.playlistId.equals(sourceType)){k=source.position;break;}return k;} return((ChannelPosition)arg).channel.id.equals((String)context)?0:1;}
}
