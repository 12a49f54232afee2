/*
 * Bundles several unrelated tests in one Predicate. kind picks the test, and argument holds what
 * each test compares against: a recording, the activity, a rule, keywords, a pattern, a channel
 * position or a set of ids.
 */
package tv.clear.player;

import android.view.KeyEvent;

import java.util.HashSet;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public final class FilterPredicate implements Predicate {
    public final int kind;
    public final Object argument;

    public FilterPredicate(int kind, Object argument) {
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public final boolean test(Object o) {
        int i = kind;
        Object obj = argument;
        boolean z = false;
        switch (i) {
            case 0:
                MediaItem2 x = (MediaItem2) obj;
                ChannelKey r = (ChannelKey) o;
                int i2 = ArchivePlayerActivity.DEFAULT_FLAG;
                // Matches a ChannelKey whose rank and total equal the task's start and end times.
                if (r.rank == x.startTime && r.total == x.endTime) {
                    z = true;
                }
                return z;
            case 1:
                MainActivity m2 = (MainActivity) obj;
                KeyEvent e = (KeyEvent) o;
                int i3 = MainActivity.DEFAULT_MODE;
                return m2.handleKey(e);
            case 2:
                RecurringRule g = (RecurringRule) obj;
                return ((RecurringRule) o).id.equals(g.id);
            case 3:
                String[] words = (String[])obj;
                // Only the input is lowercased, so a word matches only if it is already lowercase.
                // An empty word array gives false.
                String lowered = ((String) o).toLowerCase(Locale.ROOT);
                for (String word : words) {
                    if (lowered.contains(word)) {
                        z = true;
                        break;
                    }
                }
                return z;
            case 4:
                // find() accepts a match anywhere in the string, not only a full match.
                return ((Pattern) obj).matcher((String) o).find();
            case 5:
                ChannelPosition loc = (ChannelPosition) obj;
                return ((MediaItem) o).id.equals(loc.channel.id);
            default:
                HashSet<String> a = (HashSet) obj;
                String recId = (String) o;
                // indexOf(10) finds the first newline, so "a\nb" keeps "b". With no newline,
                // indexOf is -1 and the whole string is kept; the result is true when that suffix
                // is not in the set.
                String str = recId.substring(recId.indexOf(10) + 1);
                return !a.contains(str);
        }
    }
}
