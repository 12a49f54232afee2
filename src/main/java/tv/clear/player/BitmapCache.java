/*
 * Loads images by key into a bounded memory cache, scaled down so the longest side fits maxSize,
 * with an optional file cache on disk whose names are SHA-256 hashes. load() answers from memory
 * at once, or registers the requesting view on a PendingLoad and queues a LogoLoader on loadPool.
 * removeStalePending() cancels loads whose views have since been bound to other keys, and failedAt
 * timestamps hold back keys that failed recently. saveToDisk() writes each file by renaming a
 * temporary one and trims the directory every sixteenth write. close() flags the instance so later
 * loads return null, and stops its own pools.
 */
package tv.clear.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import androidx.activity.ComponentActivity;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class BitmapCache implements AutoCloseable {
    private static final int MAX_DISK_BYTES = 32 * 1024 * 1024;
    private static final int MAX_DISK_FILES = 1024;
    private static final long RETRY_MS = 30_000L;
    /**
     * A single worker shared by every instance; its queue holds 32 tasks and, when full, drops the
     * oldest queued task to admit the new one. close() leaves this static pool running.
     */
    public static final ThreadPoolExecutor sharedDecodePool =
            new ThreadPoolExecutor(1, 1, 20L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(32),
                    new ThreadPoolExecutor.DiscardOldestPolicy());
    public final ThreadPoolExecutor decodePool = new ThreadPoolExecutor(
            4, 4, 0L, TimeUnit.MILLISECONDS, new TaskQueue(0));
    public final java.util.concurrent.ExecutorService loadPool = java.util.concurrent.Executors.newFixedThreadPool(2);
    public final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    public final BitmapCache2 memoryCache = new BitmapCache2(10485760);
    /**
     * Keyed by image key, so there is at most one in-flight load per key; load() caps the map at
     * 64 entries.
     */
    public final HashMap<String, PendingLoad> pendingLoads = new HashMap<>();
    /**
     * Holds the key each view last asked for; weak keys let views be collected without
     * unregistering them.
     */
    public final WeakHashMap<View, String> viewKeys = new WeakHashMap<>();
    public final collection.LruIndexMap failedAt = new collection.LruIndexMap(128, 0.75f, true, 1);
    public final java.io.File cacheDir;
    /**
     * Counts saveToDisk() writes since the last trim and is only touched inside
     * synchronized(this).
     */
    public int writeCount;
    public final WeakHashMap<View, Boolean> deferredViews = new WeakHashMap<>();
    public final boolean diskEnabled;
    public volatile boolean closed;
    public final int maxSize;
    public BitmapCache(ComponentActivity context) { this(context, 192, false); }
    public BitmapCache(ComponentActivity context, int maxSize, boolean diskEnabled) {
        this.diskEnabled = diskEnabled;
        this.maxSize = maxSize;
        // The default maxSize of 192 selects the logo directory; every other size uses the
        // backdrop directory.
        cacheDir = new java.io.File(context.getCacheDir(),
                maxSize == 192 ? "channel-logos" : "vod-backdrops");
        cacheDir.mkdirs();
    }

    /**
     * Decodes in three steps: bounds only, then pixels at a power-of-two sample size, then an
     * exact rescale. With maxSize 192 the threshold is max(256, 288) = 288, so a 1920x1080 image
     * steps through sample sizes 2, 4 and 8 (1920/8 = 240), decodes near 240x135, and is then
     * scaled by 0.8 to 192x108.
     */
    public final Bitmap decodeBitmap(byte[] bytes) {
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // A failed bounds pass leaves the sizes at zero or below, so bytes that are not an image
        // return null here.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > Math.max(256, maxSize * 3 / 2))
            sample *= 2;
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = sample;
        final Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (decoded == null) return null;
        final int largest = Math.max(decoded.getWidth(), decoded.getHeight());
        // The sampled bitmap already fits, so it is returned without another copy.
        if (largest <= maxSize) return decoded;
        final float scale = (float) maxSize / largest;
        final Bitmap scaled = Bitmap.createScaledBitmap(decoded,
                Math.max(1, Math.round(decoded.getWidth() * scale)),
                Math.max(1, Math.round(decoded.getHeight() * scale)), true);
        // createScaledBitmap may hand back its input unchanged, and recycling it then would
        // destroy the result.
        if (scaled != decoded) decoded.recycle();
        return scaled;
    }
    /**
     * Hex-encodes the SHA-256 of the UTF-8 key, so every key maps to a fixed 64-character name
     * plus .img, whatever characters it holds.
     */
    public final java.io.File cacheFile(String key) throws java.security.NoSuchAlgorithmException {
        byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(key.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder(64);
        char[] hex = "0123456789abcdef".toCharArray();
        for (byte b : hash) {
            name.append(hex[(b & 0xff) >>> 4]);
            name.append(hex[b & 0xf]);
        }
        return new java.io.File(cacheDir, name.append(".img").toString());
    }

    /**
     * Returns the bitmap on a memory hit and null otherwise, while a load runs in the background.
     * A null or empty key unbinds the view. A null image keeps the load alive through the pending
     * flag instead of a listener.
     */
    public final Bitmap load(View image, String urls) {
        if (urls == null) urls = "";
        if (closed) return null;
        if (urls.isEmpty()) {
            if (image != null) viewKeys.remove(image);
            removeStalePending();
            return null;
        }
        if (image != null) viewKeys.put(image, urls);
        Bitmap cached = (Bitmap) memoryCache.get(urls);
        if (cached != null) return cached;
        // Sweeping before adding stops loads that no one waits for from filling the 64-entry cap.
        removeStalePending();
        // Recently failed keys are not retried until RETRY_MS has passed.
        if (!failedAt.containsKey(urls) || System.currentTimeMillis() - (Long) failedAt.get(urls) >= RETRY_MS) {
            PendingLoad pending = pendingLoads.get(urls);
            // Joins the running load for this key instead of starting a second one.
            if (pending != null) {
                if (image != null) pending.listeners.put(image, Boolean.TRUE);
                else pending.pending = true;
            } else if (pendingLoads.size() < 64) {
                pending = new PendingLoad();
                if (image != null) pending.listeners.put(image, Boolean.TRUE);
                else pending.pending = true;
                pendingLoads.put(urls, pending);
                loadPool.execute(new LogoLoader(this, pending, urls));
            } else if (image != null) deferredViews.put(image, true);
        }
        return null;
    }
    @Override
    public final void close() {
        closed = true;
        decodePool.shutdownNow();
        loadPool.shutdownNow();
        pendingLoads.clear();
        memoryCache.evictAll();
    }
    public final void saveToDisk(String key, Bitmap bitmap) {
        try {
            java.io.File target = cacheFile(key);
            // The PNG is written to a temporary file in the same directory and then renamed, so
            // the target path never holds a half-written image.
            java.io.File temporary = java.io.File.createTempFile("art-", ".tmp", cacheDir);
            try {
                try (java.io.FileOutputStream output = new java.io.FileOutputStream(temporary)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                }
                temporary.renameTo(target);
            } catch (Throwable error) {
                // On failure the partial temporary file is removed before the error reaches the
                // outer catch.
                temporary.delete();
                throw error;
            }
            temporary.delete();
            // Trim the disk cache after every 16 writes.
            synchronized (this) {
                if (++writeCount >= 16) {
                    writeCount = 0;
                    trimDiskCache();
                }
            }
        } catch (Exception error) {
            // Disk caching is best-effort; failures are ignored.
        }
    }
    /**
     * Deletes files in order of oldest modification until at most 32 MiB and at most 1024 files
     * remain. A file that fails to delete is skipped, and its size still counts.
     */
    public final void trimDiskCache() {
        if (cacheDir == null) return;
        java.io.File[] files = cacheDir.listFiles(new CacheFileFilter(0));
        if (files == null) return;
        // Sorting by lastModified in ascending order makes the loop remove the least recently
        // written files first.
        Arrays.sort(files, Comparator.comparingLong(java.io.File::lastModified));
        long bytes = 0L;
        for (java.io.File file : files) bytes += file.length();
        int count = files.length;
        for (java.io.File file : files) {
            if (bytes <= MAX_DISK_BYTES && count <= MAX_DISK_FILES) break;
            long size = file.length();
            if (file.delete()) {
                bytes -= size;
                count--;
            }
        }
    }

    /** Cancels pending loads that no view is waiting for any more. */
    public final void removeStalePending() {
        Iterator<Map.Entry<String, PendingLoad>> iterator = pendingLoads.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, PendingLoad> entry = iterator.next();
            PendingLoad pending = entry.getValue();
            // Loads requested without a view are never cancelled by this sweep.
            if (pending.pending) continue;
            boolean active = false;
            for (View view : (Set<View>) pending.listeners.keySet()) {
                // A listener keeps the load only while that view is still bound to this key, so a
                // view reused for another key no longer holds it open.
                if (view != null && entry.getKey().equals(viewKeys.get(view))) {
                    active = true;
                    break;
                }
            }
            if (!active) {
                // Marks the PendingLoad closed and drops it from the map, so a later load() for
                // the key starts a fresh one.
                pending.closed = true;
                iterator.remove();
            }
        }
    }

}
