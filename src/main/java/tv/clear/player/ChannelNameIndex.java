package tv.clear.player;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ChannelNameIndex {
    public final HashSet<String> ids = new HashSet<>();
    public final HashMap<String, String> nameToId = new HashMap<>();
    public final HashMap<String, String> idToName = new HashMap<>();
    public final HashSet<String> ambiguous = new HashSet<>();
    public final HashSet<String> ambiguousKeys = new HashSet<>();

    public static void putUnique(Map<String, String> map, Set<String> ambiguousValues, String key, String value) {
        if (!key.isEmpty() && !ambiguousValues.contains(key)) {
            String previous = map.putIfAbsent(key, value);
            if (previous != null && !previous.equals(value)) {
                map.remove(key);
                ambiguousValues.add(key);
            }
        }
    }

    public static String normalizeKey(String value) {
        if (value == null || value.isEmpty()) return "";
        String source = value;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) > 0x7f) {
                source = Normalizer.normalize(source, Normalizer.Form.NFKC);
                break;
            }
        }
        String trimmed = source.trim();
        StringBuilder result = null;
        boolean previousSpace = false;
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            boolean space = c == ' ' || c == '\t' || c == '\n' || c == '\r'
                    || c == '\f' || c == '\u000b';
            if (space && (previousSpace || c != ' ')) {
                if (result == null) {
                    result = new StringBuilder(trimmed.length());
                    result.append(trimmed, 0, i);
                }
                if (!previousSpace) result.append(' ');
            } else if (result != null) {
                result.append(c);
            }
            previousSpace = space;
        }
        String collapsed = result == null ? trimmed : result.toString();
        return collapsed.toLowerCase(Locale.ROOT);
    }
}
