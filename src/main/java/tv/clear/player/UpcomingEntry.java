/*
 * One sports programme of a channel as SportClassifier keeps it in a template: its title, mapped
 * sport, competition, slot key (sport and normalized title) and times.
 */
package tv.clear.player;

public final class UpcomingEntry {
    public final String category;
    public final String sport;
    public final String label;
    public final String key;
    public final long start;
    public final long end;

    public UpcomingEntry(String category, String sport, String label, String key, long start, long end) {
        this.category = category;
        this.sport = sport;
        this.label = label;
        this.key = key;
        this.start = start;
        this.end = end;
    }
}
