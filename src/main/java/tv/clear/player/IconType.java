package tv.clear.player;

public enum IconType {
}
