/*
 * Describes an entry: its id, its name and the descriptor that owns it.
 */
package entries;

public class AudioShiftFormatter {
    public String id;
    public String name;
    public AudioShiftFormatter owner;
}
