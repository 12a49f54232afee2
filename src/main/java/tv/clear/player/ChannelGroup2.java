package tv.clear.player;

public final class ChannelGroup2 {
}
