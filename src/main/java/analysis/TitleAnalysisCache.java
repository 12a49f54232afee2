/*
 * The title analysis kept between sports guide openings in sports-title-analysis.bin: token sets
 * and normalized forms of channel names and programme titles, the competition found for each
 * sport and title, which titles name a real event, and the digest's per-channel templates.
 * SportsIndexTask prunes and writes it in the order load reads it; a missing, foreign or broken
 * file gives an empty cache.
 */
package analysis;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import digest.DigestState;

public final class TitleAnalysisCache {
    /** Title or name to its team tokens. */
    public final HashMap<String, Set<String>> titleTokens = new HashMap<>();
    /** Title or name to its normalized form. */
    public final HashMap<String, String> channelTitles = new HashMap<>();
    /** "sport\ntitle" to the competition named for it. */
    public final HashMap<String, String> groups = new HashMap<>();
    /** Title to whether it names a real event rather than a placeholder listing. */
    public final HashMap<String, Boolean> eventTypes = new HashMap<>();
    public final HashMap<String, Set<String>> leagues = new HashMap<>();
    /** Title or channel name to its sport; rebuilt each session, never written. */
    public final HashMap<String, String> sportByCategory = new HashMap<>();
    public final DigestState digest = new DigestState();

    public static TitleAnalysisCache load(File file) {
        TitleAnalysisCache cache = new TitleAnalysisCache();
        if (!file.isFile() || file.length() > 33554432L) return cache;
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (input.readInt() != 1448363826) return cache;
            TitleAnalysisCache read = new TitleAnalysisCache();
            readMap(input, read.titleTokens);
            readMap(input, read.channelTitles);
            readMap(input, read.groups);
            int types = input.readInt();
            if (types < 0 || types > 60000) return cache;
            for (int i = 0; i < types; i++) read.eventTypes.put(input.readUTF(), input.readBoolean());
            int leagues = input.readInt();
            if (leagues < 0 || leagues > 60000) return cache;
            for (int i = 0; i < leagues; i++) {
                String key = input.readUTF();
                int count = input.readInt();
                if (count < 0 || count > 60000) return cache;
                HashSet<String> values = new HashSet<>();
                for (int j = 0; j < count; j++) values.add(input.readUTF());
                read.leagues.put(key, values);
            }
            read.digest.read(input);
            return read;
        } catch (Exception e) {
            return cache;
        }
    }

    /** Writes the size, then per entry the key and a tagged value: 0 and a string, or 1 and a set. */
    public static void writeMap(DataOutputStream output, HashMap map) throws IOException {
        if (map.size() > 60000) throw new IOException();
        output.writeInt(map.size());
        for (Object item : map.entrySet()) {
            ensureActive();
            Map.Entry entry = (Map.Entry) item;
            output.writeUTF((String) entry.getKey());
            if (entry.getValue() instanceof Set) {
                output.writeByte(1);
                output.writeInt(((Set) entry.getValue()).size());
                for (Object value : (Set) entry.getValue()) output.writeUTF((String) value);
            } else {
                output.writeByte(0);
                output.writeUTF((String) entry.getValue());
            }
        }
    }

    private static void readMap(DataInputStream input, HashMap map) throws IOException {
        int size = input.readInt();
        if (size < 0 || size > 60000) throw new IOException();
        for (int i = 0; i < size; i++) {
            String key = input.readUTF();
            if (input.readByte() == 1) {
                int count = input.readInt();
                if (count < 0 || count > 60000) throw new IOException();
                HashSet<String> values = new HashSet<>();
                for (int j = 0; j < count; j++) values.add(input.readUTF());
                map.put(key, values);
            } else {
                map.put(key, input.readUTF());
            }
        }
    }

    /** Throws once the thread is interrupted, so a cancelled guide stops writing. */
    public static void ensureActive() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
    }
}
