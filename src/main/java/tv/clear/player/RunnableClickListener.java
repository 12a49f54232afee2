package tv.clear.player;

public final class RunnableClickListener {
}
