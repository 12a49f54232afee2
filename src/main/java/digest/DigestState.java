/*
 * SportClassifier's working state between passes: per-channel entry templates keyed by sport,
 * sport-ish flag and a digest of the channel's programmes, the keys seen in the current pass, and
 * the counters of templates built (misses) and reused (hits). The templates are written with the
 * title analysis cache so a reopened guide can reuse them.
 */
package digest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import tv.clear.player.Programme;
import tv.clear.player.UpcomingEntry;

public final class DigestState {
    public final HashMap<String, List<UpcomingEntry>> groupCache = new HashMap<>();
    public final HashSet<String> seenKeys = new HashSet<>();
    /** Programme list, by identity, to its digest. */
    public final IdentityHashMap<Object, String> sportByTeam = new IdentityHashMap<>();
    /** Digests computed in this pass, so equal lists share one string. */
    public final HashMap<String, String> scratch = new HashMap<>();
    public int sequence;
    public int hits;
    public int misses;

    /** SHA-256 over every programme's start, end and title. */
    public String teamDigest(Object programmes) {
        sequence++;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Object item : (List) programmes) {
                Programme programme = (Programme) item;
                digest.update((programme.startTime + "\u0000" + programme.endTime + "\u0000" + programme.title + "\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder hex = new StringBuilder(64);
            for (byte value : digest.digest()) hex.append(String.format("%02x", value & 0xff));
            return scratch.computeIfAbsent(hex.toString(), key -> key);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void write(DataOutputStream output) throws IOException {
        if (groupCache.size() > 60000) throw new IOException();
        output.writeInt(groupCache.size());
        for (Map.Entry<String, List<UpcomingEntry>> entry : groupCache.entrySet()) {
            output.writeUTF(entry.getKey());
            output.writeInt(entry.getValue().size());
            for (UpcomingEntry item : entry.getValue()) {
                output.writeUTF(item.category);
                output.writeUTF(item.sport);
                output.writeUTF(item.label);
                output.writeUTF(item.key);
                output.writeLong(item.start);
                output.writeLong(item.end);
            }
        }
    }

    public void read(DataInputStream input) throws IOException {
        int size = input.readInt();
        if (size < 0 || size > 60000) throw new IOException();
        for (int i = 0; i < size; i++) {
            String key = input.readUTF();
            int count = input.readInt();
            if (count < 0 || count > 60000) throw new IOException();
            ArrayList<UpcomingEntry> entries = new ArrayList<>(count);
            for (int j = 0; j < count; j++) {
                entries.add(new UpcomingEntry(input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF(),
                        input.readLong(), input.readLong()));
            }
            groupCache.put(key, entries);
        }
    }
}
