// Stand-in for the native BASS audio library, which can't be had here: a small Java replacement
// with the members PlayerService calls. It opens net streams over HTTP, follows playlists, reads
// ICY metadata and Ogg Vorbis comments, calls the syncs and reports buffer and peak levels.
// There is no audio device: nothing is heard, and the levels are read off the data as it comes in.
package com.un4seen.bass;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class BASS
{
	public static final int BASS_CONFIG_NET_PLAYLIST = 1;

	public static final int BASS_STREAM_BLOCK = 1;
	public static final int BASS_STREAM_STATUS = 2;
	public static final int BASS_STREAM_AUTOFREE = 4;

	public static final int BASS_TAG_META = 1;
	public static final int BASS_TAG_OGG = 2;

	public static final int BASS_SYNC_META = 1;
	public static final int BASS_SYNC_OGG_CHANGE = 2;
	public static final int BASS_SYNC_END = 3;

	public static final int BASS_FILEPOS_END = 1;
	public static final int BASS_FILEPOS_BUFFER = 2;

	private static final int ERROR_FILEOPEN = 1;	// can't connect, or the answer isn't 2xx
	private static final int ERROR_HANDLE = 2;		// no such stream
	private static final int ERROR_FILEFORM = 3;	// not a plugin
	private static final int ERROR_NOTPLAYING = 4;

	/** Download buffer of a stream that gives no length. */
	private static final int BUFFER_SIZE = 65536;
	/** A multiple of a 16-bit stereo frame, so each block holds whole frames. */
	private static final int BLOCK_SIZE = 1600;

	public interface SYNCPROC
	{
		void SYNCPROC(int handle, int channel, int data, Object user);
	}

	public interface DOWNLOADPROC
	{
		void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
	}

	private static final ThreadLocal<Integer> error = ThreadLocal.withInitial(() -> 0);
	private static final Map<Integer, Integer> config = new ConcurrentHashMap<Integer, Integer>();
	private static final Map<Integer, Stream> streams = new ConcurrentHashMap<Integer, Stream>();
	private static final AtomicInteger handles = new AtomicInteger();

	private static class Sync
	{
		int handle, type;
		SYNCPROC proc;
		Object user;
	}

	private static class Stream implements Runnable
	{
		int handle, flags, metaint, untilMeta;
		long end;
		HttpURLConnection connection;
		InputStream in;
		boolean ogg;
		DOWNLOADPROC proc;
		Object user;
		Thread reader;
		List<Sync> syncs = new CopyOnWriteArrayList<Sync>();
		volatile long received;
		volatile int level;
		volatile boolean playing, stopped;
		volatile String metaTag;
		volatile String[] oggTag;

		public void run()
		{
			try
			{
				if (ogg) readPages();
				else
				{
					byte[] block = new byte[BLOCK_SIZE];
					int n;
					while ((n = readFully(block, 0, BLOCK_SIZE)) > 0) take(block, n);
				}
			}
			catch (IOException e)
			{
			}
			playing = false;
			if (!stopped)
			{
				sync(BASS_SYNC_END);
				if ((flags & BASS_STREAM_AUTOFREE) != 0) streams.remove(handle);
			}
		}

		void readPages() throws IOException
		{
			while (readPage());
		}

		/**
		 * One Ogg page; a page that starts with the Vorbis comment header gives new comments. The
		 * first come with the stream's creation, the sync tells of those of a later chained stream.
		 */
		boolean readPage() throws IOException
		{
			byte[] head = new byte[27 + 255];
			if (readFully(head, 0, 27) < 27) return false;
			int segments = head[26] & 255, length = 0;
			if (readFully(head, 27, segments) < segments) return false;
			for (int i = 0; i < segments; i++) length += head[27 + i] & 255;
			byte[] body = new byte[length];
			if (readFully(body, 0, length) < length) return false;
			take(body, length);
			if (length > 7 && body[0] == 3 && new String(body, 1, 6, StandardCharsets.US_ASCII).equals("vorbis"))
			{
				ByteBuffer b = ByteBuffer.wrap(body, 7, length - 7).order(ByteOrder.LITTLE_ENDIAN);
				b.position(b.position() + 4 + b.getInt(b.position()));	// vendor
				String[] comments = new String[b.getInt()];
				for (int i = 0; i < comments.length; i++)
				{
					byte[] c = new byte[b.getInt()];
					b.get(c);
					comments[i] = new String(c, StandardCharsets.UTF_8);
				}
				boolean later = oggTag != null;
				oggTag = comments;
				if (later) sync(BASS_SYNC_OGG_CHANGE);
			}
			return true;
		}

		/** The stream's data without its ICY metadata blocks, which are kept for BASS_TAG_META. */
		int readFully(byte[] b, int offset, int length) throws IOException
		{
			int done = 0;
			while (done < length && !stopped)
			{
				if (metaint > 0 && untilMeta == 0)
				{
					untilMeta = metaint;
					int size = in.read() * 16;
					if (size > 0)
					{
						byte[] m = in.readNBytes(size);
						int end = 0;
						while (end < m.length && m[end] != 0) end++;
						metaTag = new String(m, 0, end, StandardCharsets.UTF_8);
						sync(BASS_SYNC_META);
					}
				}
				int n = in.read(b, offset + done, metaint > 0 ? Math.min(length - done, untilMeta) : length - done);
				if (n < 0) break;
				done += n;
				untilMeta -= n;
			}
			return done;
		}

		/** Counts the data in, keeps the peak of the block read as 16-bit stereo PCM and hands it on. */
		void take(byte[] b, int n)
		{
			received += n;
			int left = 0, right = 0;
			for (int i = 0; i + 3 < n; i += 4)
			{
				left = Math.max(left, Math.abs((short) ((b[i] & 255) | b[i + 1] << 8)));
				right = Math.max(right, Math.abs((short) ((b[i + 2] & 255) | b[i + 3] << 8)));
			}
			level = left | right << 16;
			if (proc != null) proc.DOWNLOADPROC(ByteBuffer.wrap(b, 0, n), n, user);
		}

		void sync(int type)
		{
			for (Sync s : syncs)
				if (s.type == type) s.proc.SYNCPROC(s.handle, handle, 0, s.user);
		}

		void close()
		{
			stopped = true;
			playing = false;
			connection.disconnect();
		}
	}

	private static <T> T result(int code, T value)
	{
		error.set(code);
		return value;
	}

	private static Stream stream(int handle)
	{
		Stream s = streams.get(handle);
		error.set(s == null ? ERROR_HANDLE : 0);
		return s;
	}

	public static int BASS_ErrorGetCode()
	{
		return error.get();
	}

	/** There is no device to set up. */
	public static boolean BASS_Init(int device, int freq, int flags)
	{
		return result(0, true);
	}

	public static boolean BASS_Free()
	{
		for (Stream s : streams.values()) s.close();
		streams.clear();
		return result(0, true);
	}

	/** No plugin can be loaded here. */
	public static int BASS_PluginLoad(String file, int flags)
	{
		return result(ERROR_FILEFORM, 0);
	}

	public static boolean BASS_PluginFree(int handle)
	{
		return result(0, true);
	}

	public static boolean BASS_SetConfig(int option, int value)
	{
		config.put(option, value);
		return result(0, true);
	}

	private static HttpURLConnection connect(String url) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(10000);
		c.setRequestProperty("Icy-MetaData", "1");
		if (c.getResponseCode() / 100 != 2)
		{
			c.disconnect();
			throw new IOException(url + ": " + c.getResponseCode());
		}
		return c;
	}

	/** The first entry of an .m3u or .pls playlist. */
	private static String firstEntry(HttpURLConnection c) throws IOException
	{
		BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
		for (String line; (line = r.readLine()) != null; )
		{
			line = line.trim();
			if (line.matches("(?i)file\\d+=.*")) return line.substring(line.indexOf('=') + 1);
			if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) return line;
		}
		throw new IOException("empty playlist");
	}

	/** Blocks while it connects and reads an Ogg stream's headers; the rest is taken in once the channel plays. */
	public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user)
	{
		try
		{
			HttpURLConnection c = connect(url);
			String type = String.valueOf(c.getContentType()).toLowerCase();
			if (config.getOrDefault(BASS_CONFIG_NET_PLAYLIST, 0) == 1
					&& (url.toLowerCase().matches(".*\\.(m3u|pls)") || type.contains("mpegurl") || type.contains("scpls")))
			{
				String entry = firstEntry(c);
				c.disconnect();
				c = connect(entry);
				type = String.valueOf(c.getContentType()).toLowerCase();
			}
			Stream s = new Stream();
			s.handle = handles.incrementAndGet();
			s.flags = flags;
			s.connection = c;
			s.in = c.getInputStream();
			s.metaint = c.getHeaderFieldInt("icy-metaint", 0);
			s.untilMeta = s.metaint;
			long length = c.getContentLengthLong();
			s.end = length > 0 ? length : BUFFER_SIZE;
			s.ogg = type.contains("ogg");
			s.proc = proc;
			s.user = user;
			while (s.ogg && s.oggTag == null && s.readPage());
			streams.put(s.handle, s);
			return result(0, s.handle);
		}
		catch (IOException e)
		{
			return result(ERROR_FILEOPEN, 0);
		}
	}

	public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user)
	{
		Stream s = stream(handle);
		if (s == null) return 0;
		Sync sync = new Sync();
		sync.handle = handles.incrementAndGet();
		sync.type = type;
		sync.proc = proc;
		sync.user = user;
		s.syncs.add(sync);
		return sync.handle;
	}

	public static boolean BASS_ChannelPlay(int handle, boolean restart)
	{
		Stream s = stream(handle);
		if (s == null) return false;
		s.playing = true;
		if (s.reader == null)
		{
			s.reader = new Thread(s, "BASS stream " + handle);
			s.reader.setDaemon(true);
			s.reader.start();
		}
		return true;
	}

	/** A net stream can't be resumed: stopping closes the connection, and AUTOFREE frees the stream. */
	public static boolean BASS_ChannelStop(int handle)
	{
		Stream s = stream(handle);
		if (s == null) return false;
		s.close();
		if ((s.flags & BASS_STREAM_AUTOFREE) != 0) streams.remove(handle);
		return true;
	}

	public static boolean BASS_StreamFree(int handle)
	{
		Stream s = stream(handle);
		if (s == null) return false;
		s.close();
		streams.remove(handle);
		return true;
	}

	public static Object BASS_ChannelGetTags(int handle, int tags)
	{
		Stream s = stream(handle);
		if (s == null) return null;
		if (tags == BASS_TAG_META) return s.metaTag;
		if (tags == BASS_TAG_OGG) return s.oggTag;
		return null;
	}

	/** END is the length, or the download buffer's size for an endless stream; BUFFER is what came in, up to END. */
	public static long BASS_StreamGetFilePosition(int handle, int mode)
	{
		Stream s = stream(handle);
		if (s == null) return -1;
		if (mode == BASS_FILEPOS_END) return s.end;
		if (mode == BASS_FILEPOS_BUFFER) return Math.min(s.received, s.end);
		return -1;
	}

	/** Left peak in the low word, right in the high word, each 0 to 32768; -1 when not playing. */
	public static int BASS_ChannelGetLevel(int handle)
	{
		Stream s = stream(handle);
		if (s == null) return -1;
		if (!s.playing) return result(ERROR_NOTPLAYING, -1);
		return s.level;
	}
}
