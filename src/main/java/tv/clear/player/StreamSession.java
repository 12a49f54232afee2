/*
 * Records a live stream to an OutputStream from either an HLS playlist or a raw MPEG-TS stream.
 * recordPlaylist opens the URL and sniffs its first bytes, then either passes the playlist text to
 * recordSegments or copies the TS bytes straight through. recordSegments picks the first variant
 * of a master playlist and then loops: it downloads new TS segments and reloads the playlist about
 * every two seconds. It stops on the stop condition, on an end tag, or after 45 seconds without a
 * new segment. Every connection goes through openConnection, which records the latest closer in
 * connection and honours the cancelled flag.
 */
package tv.clear.player;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class StreamSession
{
	/**
	 * Holds the target MediaItem; openConnection reads its extra and parent fields to build the
	 * request headers.
	 */
	public final CallbackAdapter fetcher;
	/**
	 * The closer most recently opened by openConnection; it is volatile so other threads read the
	 * latest value.
	 */
	public volatile StreamCloser connection;

	/**
	 * Checked before and after each connection is opened; once it is set, every openConnection
	 * call throws InterruptedIOException.
	 */
	public volatile boolean cancelled;

	public StreamSession(MediaItem target)
	{
		this.fetcher = new CallbackAdapter(this, target);
	}

	public void recordPlaylist(String playlistUrl, OutputStream output, RecordingStopCondition shouldStop, RecordingProgressListener onProgress, NetworkAvailability hasNetwork) throws IOException, InterruptedException
	{
		// Try-with-resources closes the upstream connection on every exit, including the
		// exceptions thrown below.
		try(StreamCloser closer = openConnection(playlistUrl))
		{
			StreamConnection upstream = closer.stream;
			BufferedInputStream playlistStream = new BufferedInputStream(upstream.stream, 64 * 1024);

			// The 4096-byte mark covers the 1024-byte sniff, so reset rewinds to the first byte
			// and nothing sniffed is lost.
			playlistStream.mark(4096);

			byte[] sniff = new byte[1024];
			// A single read may return fewer than 1024 bytes, so the raw-TS branch below reads
			// again when it got less than two packets.
			int len = playlistStream.read(sniff);

			playlistStream.reset();

			// Only the first 128 sniffed bytes are decoded, and trim drops any whitespace before
			// #EXTM3U.
			String head = (len > 0) ? new String(sniff, 0, Math.min(len, 128), StandardCharsets.UTF_8).trim() : "";

			if(head.startsWith("#EXTM3U"))
			{
				String playlistText = readPlaylist(playlistStream);

				recordSegments(upstream.uri, playlistText, output, shouldStop, onProgress, hasNetwork);
			}

			else
			{
				// Too little was sniffed to see two TS packets: read again from the start.
				if(len < 188 * 2)
				{
					playlistStream.mark(4096);
					len = 0;

					// Fills sniff from offset 0 until it holds 376 bytes (two 188-byte packets) or
					// the stream ends, each read asking only for the room left in the 1024-byte
					// array.
					while(len < 188 * 2)
					{
						int extra = playlistStream.read(sniff, len, 1024 - len);

						if(extra < 0) break;

						len += extra;
					}

					playlistStream.reset();
				}

				// Raw TS is accepted only with at least 376 bytes and the 0x47 sync byte at
				// offsets 0 and 188, meaning two packets start where expected.
				boolean asRawTs = (len >= 188 * 2) && ((sniff[0] & 0xFF) == 0x47) && ((sniff[188] & 0xFF) == 0x47);

				if(!asRawTs)
				{
					throw new IOException("This stream is not a supported MPEG-TS recording source");
				}

				byte[] buffer = new byte[64 * 1024];
				long total = 0L;

				while(true)
				{
					// A stop request ends the copy normally, while interruption or a false
					// hasNetwork ends it with an exception.
					if(shouldStop.getAsBoolean()) break;

					if(Thread.currentThread()
							.isInterrupted()) throw new InterruptedIOException();

					if(!hasNetwork.getAsBoolean()) throw new IOException("Recording stopped because storage is nearly full");

					int r = playlistStream.read(buffer);

					// End of stream counts as success only if a stop was requested meanwhile.
					if(r < 0)
					{
						if(shouldStop.getAsBoolean()) break;

						throw new IOException("The provider ended the recording stream early");
					}

					output.write(buffer, 0, r);
					total += r;
					// Receives the running byte total; after reads of 65536 and 1000 bytes it is
					// called with 65536 and then 66536.
					onProgress.accept(total);
				}
			}
		}
	}

	public static String readPlaylist(FilterInputStream playlistStream) throws IOException
	{
		ByteArrayOutputStream textStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];

		while(true)
		{
			int read = playlistStream.read(buffer);

			if(read == -1) break;

			// The cap of 1048576 bytes is checked before writing, so the buffer never grows past
			// it.
			if(textStream.size() + read > 1024 * 1024)
			{
				throw new IOException("HLS playlist is too large");
			}

			textStream.write(buffer, 0, read);
		}

		return textStream.toString("UTF-8");
	}

	/**
	 * Rejects playlists using EXT-X-MAP, EXT-X-BYTERANGE or any EXT-X-KEY line lacking
	 * METHOD=NONE, then returns every trimmed non-blank line not starting with #, in order. For
	 * example, the lines "#EXTINF:6,", " a.ts " and "" give ["a.ts"].
	 */
	public static ArrayList<String> parsePlaylistSegments(String playlistText) throws IOException
	{
		if(playlistText.contains("#EXT-X-MAP") || playlistText.contains("#EXT-X-BYTERANGE"))
		{
			throw new IOException("This HLS format cannot be recorded yet");
		}

		for(String line : playlistText.split("\\r?\\n"))
		{
			if(line.startsWith("#EXT-X-KEY:") && !line.contains("METHOD=NONE"))
			{
				throw new IOException("Encrypted HLS recording is not supported");
			}
		}

		ArrayList<String> segments = new ArrayList<>();

		for(String line : playlistText.split("\\r?\\n"))
		{
			String value = line.trim();

			if(value.isEmpty()) continue;

			if(!value.startsWith("#"))
			{
				segments.add(value);
			}
		}

		return segments;
	}

	public long recordSegments(URI playlistUri, String firstPlaylist, OutputStream output, RecordingStopCondition shouldStop, RecordingProgressListener onProgress, NetworkAvailability hasNetwork) throws IOException, InterruptedException
	{
		URI activePlaylistUri = playlistUri;
		String playlistText = firstPlaylist;

		// For a master playlist the first listed variant is always taken, and its playlist
		// replaces the text and base URI used below.
		if(playlistText.contains("#EXT-X-STREAM-INF"))
		{
			List<String> variants = parsePlaylistSegments(playlistText);

			if(variants.isEmpty()) throw new IOException("Empty HLS playlist");

			try(StreamCloser closer = openConnection(playlistUri.resolve(variants.get(0))
					.toString()))
			{
				activePlaylistUri = closer.stream.uri;
				playlistText = readPlaylist(closer.stream.stream);
			}

			if(playlistText.contains("#EXT-X-STREAM-INF"))
			{
				throw new IOException("Unsupported nested HLS playlist");
			}
		}

		// Insertion order lets the loop below evict the oldest URLs first, keeping at most 512
		// entries.
		Set<String> downloaded = new LinkedHashSet<>();
		long total = 0L;
		// Reset after each written segment and compared with the 45-second limit after every pass.
		long lastProgress = System.currentTimeMillis();
		boolean firstPass = true;

		while(!shouldStop.getAsBoolean())
		{
			List<String> segments = parsePlaylistSegments(playlistText);

			// On the first pass only the last two segments are recorded, joining a live stream at its edge.
			if(firstPass && segments.size() > 2)
			{
				// With six listed segments, only the ones at indices 4 and 5 are kept.
				segments = segments.subList(segments.size() - 2, segments.size());
			}

			for(String segment : segments)
			{
				String segmentUrl = activePlaylistUri.resolve(segment)
						.toString();

				if(downloaded.contains(segmentUrl)) continue;

				// Stopping between segments returns the total written so far, without error.
				if(shouldStop.getAsBoolean()) return total;

				if(!hasNetwork.getAsBoolean()) throw new IOException("Recording stopped because storage is nearly full");

				byte[] data;
				try(StreamCloser closer = openConnection(segmentUrl))
				{
					ByteArrayOutputStream segmentBuffer = new ByteArrayOutputStream();
					byte[] buffer = new byte[32 * 1024];
					InputStream segmentStream = closer.stream.stream;
					int read;

					while((read = segmentStream.read(buffer)) != -1)
					{
						// A partly downloaded segment is dropped when recording stops.
						if(Thread.currentThread()
								.isInterrupted() || shouldStop.getAsBoolean()) return total;

						// Each segment is capped at 33554432 bytes, checked before the write.
						if(segmentBuffer.size() + read > 32 * 1024 * 1024)
						{
							throw new IOException("HLS segment is too large");
						}

						segmentBuffer.write(buffer, 0, read);
					}

					// The whole segment is buffered first, so output only ever receives complete
					// segments.
					data = segmentBuffer.toByteArray();
				}

				if(data.length < 188 * 2 || (data[0] & 0xFF) != 0x47 || (data[188] & 0xFF) != 0x47)
				{
					throw new IOException("This HLS stream does not contain MPEG-TS segments");
				}

				output.write(data);
				total += data.length;
				onProgress.accept(total);

				downloaded.add(segmentUrl);
				while(downloaded.size() > 512)
				{
					downloaded.remove(downloaded.iterator()
							.next());
				}

				lastProgress = System.currentTimeMillis();
			}

			// Once a playlist with the end tag has been written out, finishing is a success only
			// if a stop was requested.
			if(playlistText.contains("#EXT-X-ENDLIST"))
			{
				if(shouldStop.getAsBoolean()) break;

				throw new IOException("The provider ended the HLS stream early");
			}

			if(System.currentTimeMillis() - lastProgress > 45_000)
			{
				throw new IOException("The provider stopped sending new segments");
			}

			// Waits up to two seconds in 200 ms steps and checks the stop condition between steps.
			for(int i = 0; i < 10 && !shouldStop.getAsBoolean(); i++) Thread.sleep(200);

			try(StreamCloser closer = openConnection(activePlaylistUri.toString()))
			{
				activePlaylistUri = closer.stream.uri;
				playlistText = readPlaylist(closer.stream.stream);
			}

			// After the first reload, every listed segment not yet downloaded is recorded.
			firstPass = false;
		}

		return total;
	}

	public StreamCloser openConnection(String streamUrl) throws IOException
	{
		// Checking first keeps a new request from starting after cancellation.
		if(cancelled) throw new InterruptedIOException();

		MediaItem target = (MediaItem) this.fetcher.target;
		String[] headers = new String[]{target.extra, target.parent};
		StreamConnection upstream = AppUtils.openHttpStream(streamUrl, Long.MAX_VALUE, 10_000, 12_000, headers);
		StreamCloser closer = new StreamCloser(upstream);

		connection = closer;

		// Covers cancellation that happened while the request was opening; the caller never
		// receives this closer, so it is closed here.
		if(cancelled)
		{
			closer.close();
			throw new InterruptedIOException();
		}

		return closer;
	}
}
