/*
 * One choice of a recordings filter menu, handed to the menu's PickerCallback. Kind 0 clears the
 * filter named by value and puts back its "All ..." label; any other kind selects value, a
 * yyyy-MM-dd date, under its own text.
 */
package tv.clear.player;

public final class FilterOptionAction implements Runnable {
    public final PickerCallback selector;
    public final String value;
    public final int kind;

    public FilterOptionAction(PickerCallback selector, String value, int kind) {
        this.selector = selector;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                selector.accept("", "All " + (value.equals("Playlist") ? "playlists" : value.equals("Channel") ? "channels" : "dates"));
                break;
            default:
                selector.accept(value, value);
                break;
        }
    }
}
