// Stand-in for the radio stations and the station-list update site, which can't be had here.
// It serves the files of one folder over HTTP on localhost: the update file, stations.xml,
// playlists and the station streams. A stream (.wav, .ogg) goes out at a steady rate like a live
// station and then ends; when the request asks for ICY metadata and a .titles file (one
// "Artist - Song" a line) stands beside the stream, a StreamTitle block follows every METAINT
// bytes, each with the next title.
// Start: java stubs/server/StationServer.java stubs/site 8080
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;

public class StationServer
{
	/** Bytes a second of a stream. */
	static final int RATE = 16000;
	static final int METAINT = 16000;

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + args[0] + " on http://localhost:" + server.getAddress().getPort() + "/");
	}

	public static HttpServer start(final File folder, int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			try
			{
				serve(folder, exchange);
			}
			catch (IOException | InterruptedException e)
			{
				// the listener went away
			}
			finally
			{
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	static void serve(File folder, HttpExchange exchange) throws IOException, InterruptedException
	{
		String name = new File(exchange.getRequestURI().getPath()).getName();
		File file = new File(folder, name);
		if (name.isEmpty() || !file.isFile())
		{
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		String extension = name.substring(name.lastIndexOf('.') + 1);
		exchange.getResponseHeaders().set("Content-Type", contentType(extension));
		OutputStream out = exchange.getResponseBody();
		if (!extension.equals("wav") && !extension.equals("ogg"))
		{
			exchange.sendResponseHeaders(200, data.length);
			out.write(data);
			return;
		}

		File titleFile = new File(folder, name.substring(0, name.lastIndexOf('.')) + ".titles");
		List<String> titles = null;
		if (titleFile.isFile() && "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData")))
		{
			titles = Files.readAllLines(titleFile.toPath(), StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
		}
		exchange.sendResponseHeaders(200, 0);	// a live stream gives no length
		int block = 0;
		for (int sent = 0; sent < data.length; )
		{
			int n = Math.min(RATE / 10, data.length - sent);
			if (titles != null) n = Math.min(n, METAINT - sent % METAINT);
			out.write(data, sent, n);
			sent += n;
			if (titles != null && sent % METAINT == 0) out.write(metadata(titles.get(block++ % titles.size())));
			out.flush();
			Thread.sleep(n * 1000L / RATE);
		}
	}

	/** A length byte (in 16-byte units), then StreamTitle='...'; padded with zeros. */
	static byte[] metadata(String title)
	{
		byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
		int units = (text.length + 15) / 16;
		byte[] block = new byte[1 + units * 16];
		block[0] = (byte) units;
		System.arraycopy(text, 0, block, 1, text.length);
		return block;
	}

	static String contentType(String extension)
	{
		switch (extension)
		{
			case "wav": return "audio/wav";
			case "ogg": return "application/ogg";
			case "m3u": return "audio/x-mpegurl";
			case "pls": return "audio/x-scpls";
			case "xml": return "text/xml";
			default: return "text/plain";
		}
	}
}
