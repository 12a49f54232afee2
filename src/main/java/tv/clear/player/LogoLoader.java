/*
 * Loads a logo bitmap for a pending request in two stages. The disk stage tries the cache file
 * and, on a miss, queues the network stage on the cache's decode pool. The network stage
 * downloads, decodes and stores the image. Both stages deliver through a task posted to the
 * cache's main handler.
 */
package tv.clear.player;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public final class LogoLoader implements Runnable {
  // 0 reads the disk cache, 1 downloads from the network.
  public final int mode;
  public final BitmapCache owner;
  public final String url;
  public final PendingLoad request;
  /**
   * Putting url before request selects the network stage; the other constructor selects the disk
   * stage.
   */
  public LogoLoader(BitmapCache cache, String url, PendingLoad request) {
    mode = 1;
    owner = cache;
    this.url = url;
    this.request = request;
  }
  public LogoLoader(BitmapCache cache, PendingLoad request, String url) {
    mode = 0;
    owner = cache;
    this.request = request;
    this.url = url;
  }
  @Override
  public final void run() {
    BitmapCache cache = owner;
    switch (mode) {
      case 0:
        if (request.closed || cache.closed) return;
        Bitmap bitmap = null;
        // Any read or decode error is swallowed and treated as a miss, falling through to the
        // network stage.
        try {
          File file = cache.cacheDir == null ? null : cache.cacheFile(url);
          // A file is used only if at most 4 MiB and modified under seven days ago; one that fails
          // to decode is deleted.
          if (file != null && file.isFile() && file.length() <= 1048576 * 4 && System.currentTimeMillis() - file.lastModified() < TimeUnit.DAYS.toMillis(7)) {
            bitmap = cache.decodeBitmap(Files.readAllBytes(file.toPath()));
            if (bitmap == null) file.delete();
          }
        } catch (Exception ignored) {
        }
        if (bitmap != null) {
          cache.mainHandler.post(new TaskRunnable(cache, url, request, bitmap, 1));
        } else if (!cache.closed) {
          try {
            // If the pool rejects the task, this loader posts nothing for the request.
            cache.decodePool.execute(new LogoLoader(cache, url, request));
          } catch (RejectedExecutionException ignored) {
          }
        }
        break;
      default:
        if (!cache.closed && !request.closed) {
          long startedAt = SystemClock.elapsedRealtime();
          Bitmap result = null;
          try {
            StreamConnection input = AppUtils.openHttpStream(url, 1048576 * 2, 4000, 5000, new String[]{"", ""});
            byte[] bytes;
            try {
              ByteArrayOutputStream buffer = new ByteArrayOutputStream();
              byte[] chunk = new byte[8192];
              // The whole body is buffered in memory, 8 KiB at a time, before decoding.
              for (int read; (read = input.stream.read(chunk)) != -1; ) buffer.write(chunk, 0, read);
              bytes = buffer.toByteArray();
            } catch (Throwable e) {
              try {
                input.close();
              } catch (Throwable t2) {
                e.addSuppressed(t2);
              }
              // On a read failure the stream is closed and the first error rethrown, with any
              // close error attached as suppressed.
              throw e;
            }
            input.close();
            result = cache.decodeBitmap(bytes);
            if (result != null && cache.cacheDir != null) {
              if (cache.diskEnabled) BitmapCache.sharedDecodePool.execute(new TaskRunnable2(cache, url, result, 5));
              else cache.saveToDisk(url, result);
            }
          } catch (Exception ignored) {
          }
          Log.d("ClearTVPerf", "logo_network_ms=" + (SystemClock.elapsedRealtime() - startedAt) + " success=" + (result != null));
          // The result is posted even when null, so the request also hears of a failed download.
          cache.mainHandler.post(new TaskRunnable(cache, url, request, result, 1));
        }
    }
  }
}
