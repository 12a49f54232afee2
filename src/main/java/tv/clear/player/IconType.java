/*
 * The glyphs IconDrawable draws. IconDrawable switches on the ordinal, so each constant's place
 * in this list is the glyph it gets: constants must not be reordered.
 */
package tv.clear.player;

public enum IconType {
    TV, SEARCH, MICROPHONE, MOVIES, SHOWS, SPORTS, GUIDE, AUDIO, CARD, GRID, PIP, RESIZE, SUBTITLES, MORE, PAUSE, PLAY,
    SETTINGS, PLAYLIST, BRIGHTNESS, REMOTE, INFO, REPLAY, STAR, EDIT, PREVIOUS, REWIND, FORWARD, NEXT, LIVE, RECORDINGS, DELETE
}
