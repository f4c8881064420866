// Stand-in for the maker's API server (PM.API_HOST, ".../v2"): a small working replacement on this
// machine's loopback, built on the JDK's own HTTP server. It reads the requests PMRequest sends
// (plain GET/DELETE, url-encoded or multipart POST, the X-PM-Token and X-PM-Location headers) and
// hands them to Store, which keeps the data in memory and answers the calls of shared/API.md. It
// also serves the pictures at the paths the app builds for them (Item, Stand, User getImageUrl),
// for the picture hosts that "pazarmobi.blob" and "pazarmobi.storage" point at it.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
	private HttpServer mServer;
	private ExecutorService mExecutor;
	private Store mStore;

	/**
	 * Starts on a free loopback port with fresh data from /apistub/seed.json (and the placeholder
	 * pictures /apistub/picture0..3.png) and points the app at it (System properties
	 * "pazarmobi.api", "pazarmobi.blob" and "pazarmobi.storage").
	 */
	public static ApiServer start() throws IOException {
		ApiServer s = new ApiServer();
		InputStream in = ApiServer.class.getResourceAsStream("/apistub/seed.json");
		if (in == null)
			throw new IOException("/apistub/seed.json is not on the class path");
		List<byte[]> placeholders = new ArrayList<byte[]>();
		for (int i = 0; i < 4; i++) {
			InputStream pic = ApiServer.class.getResourceAsStream("/apistub/picture" + i + ".png");
			placeholders.add(readAll(pic));
			pic.close();
		}
		try {
			s.mStore = new Store(new String(readAll(in), StandardCharsets.UTF_8), placeholders);
		} catch (JSONException e) {
			throw new IOException("bad /apistub/seed.json: " + e.getMessage());
		} finally {
			in.close();
		}
		s.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.mExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
			int n;

			@Override
			public synchronized Thread newThread(Runnable r) {
				Thread t = new Thread(r, "apistub-" + (++n));
				t.setDaemon(true);
				return t;
			}
		});
		s.mServer.setExecutor(s.mExecutor);
		s.mServer.createContext("/v2", s.new Handler());
		s.mServer.createContext("/", s.new PictureHandler());
		s.mServer.start();
		System.setProperty("pazarmobi.api", s.url());
		System.setProperty("pazarmobi.blob", s.root());
		System.setProperty("pazarmobi.storage", s.root());
		return s;
	}

	public String url() {
		return root() + "/v2";
	}

	/** The picture hosts' address. */
	public String root() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		if (url().equals(System.getProperty("pazarmobi.api")))
			System.clearProperty("pazarmobi.api");
		for (String host : new String[] { "pazarmobi.blob", "pazarmobi.storage" })
			if (root().equals(System.getProperty(host)))
				System.clearProperty(host);
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** One request as Store sees it. */
	static class Req {
		String method;
		/** Path below /v2, split at "/": "/items/i1/like" gives [items, i1, like]. */
		String[] path;
		Map<String, String> params = new HashMap<String, String>();
		/** Multipart file parts by name, with their bytes. */
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		String token;
		/** Requester's position, or null when X-PM-Location was not sent. */
		double[] latLon;

		String param(String name) {
			return params.get(name);
		}
	}

	/** An answer with a non-2xx status and {"error": code}. */
	static class ApiError extends RuntimeException {
		final int status;

		ApiError(int status, String code) {
			super(code);
			this.status = status;
		}
	}

	class Handler implements HttpHandler {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			int status = 200;
			String body;
			try {
				Req r = read(ex);
				Object answer;
				synchronized (mStore) {
					answer = mStore.handle(r);
				}
				body = answer == null ? "null" : answer.toString();
			} catch (ApiError e) {
				status = e.status;
				body = error(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				status = 500;
				body = error("SERVER_ERROR");
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(status, bytes.length);
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	/** GET of a kept picture ("/items/i1.jpg", "/items/i1/0.jpg", "/stands/s1.jpg", "/users/u1_large.jpg"); 404 for none. */
	class PictureHandler implements HttpHandler {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			byte[] bytes;
			synchronized (mStore) {
				bytes = ex.getRequestMethod().equalsIgnoreCase("GET") ? mStore.picture(ex.getRequestURI().getPath()) : null;
			}
			if (bytes == null) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			boolean png = bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
			ex.getResponseHeaders().set("Content-Type", png ? "image/png" : "image/jpeg");
			ex.sendResponseHeaders(200, bytes.length);
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	private static String error(String code) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("error", code);
		} catch (Exception e) {
		}
		return jo.toString();
	}

	private static Req read(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod().toUpperCase();
		String path = ex.getRequestURI().getPath().substring("/v2".length());
		List<String> segs = new ArrayList<String>();
		for (String s : path.split("/"))
			if (s.length() > 0)
				segs.add(s);
		r.path = segs.toArray(new String[segs.size()]);
		parseForm(ex.getRequestURI().getRawQuery(), r.params);
		r.token = ex.getRequestHeaders().getFirst("X-PM-Token");
		String loc = ex.getRequestHeaders().getFirst("X-PM-Location");
		if (loc != null) {
			String[] ll = loc.split(",");
			try {
				r.latLon = new double[] { Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()) };
			} catch (RuntimeException e) {
				r.latLon = null;
			}
		}
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data"))
			parseMultipart(body, boundary(type), r);
		else if (body.length > 0)
			parseForm(new String(body, StandardCharsets.UTF_8), r.params);
		return r;
	}

	private static void parseForm(String s, Map<String, String> into) throws UnsupportedEncodingException {
		if (s == null || s.length() == 0)
			return;
		for (String pair : s.split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	private static String boundary(String contentType) {
		for (String p : contentType.split(";")) {
			p = p.trim();
			if (p.toLowerCase().startsWith("boundary=")) {
				String b = p.substring("boundary=".length());
				if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1)
					b = b.substring(1, b.length() - 1);
				return b;
			}
		}
		throw new ApiError(400, "BAD_REQUEST");
	}

	/**
	 * Splits a multipart/form-data body at "--boundary": parts with a filename go into files, the
	 * others into params as UTF-8 text.
	 */
	private static void parseMultipart(byte[] body, String boundary, Req r) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			// "--" right after a delimiter closes the body
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			int next = indexOf(body, delim, start);
			if (next < 0)
				break;
			int headEnd = indexOf(body, crlf2, start);
			if (headEnd < 0 || headEnd > next)
				break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int dataStart = headEnd + crlf2.length;
			// the CRLF before the next delimiter belongs to the delimiter
			int dataEnd = next - 2 >= dataStart ? next - 2 : dataStart;
			String name = headerAttr(head, "name");
			if (name != null) {
				byte[] data = new byte[dataEnd - dataStart];
				System.arraycopy(body, dataStart, data, 0, data.length);
				if (headerAttr(head, "filename") != null)
					r.files.put(name, data);
				else
					r.params.put(name, new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	/** Reads name="value" from the part's Content-Disposition line. */
	private static String headerAttr(String head, String attr) {
		for (String line : head.split("\r\n")) {
			if (!line.toLowerCase().startsWith("content-disposition"))
				continue;
			for (String p : line.split(";")) {
				p = p.trim();
				if (p.startsWith(attr + "=")) {
					String v = p.substring(attr.length() + 1);
					if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1)
						v = v.substring(1, v.length() - 1);
					return v;
				}
			}
		}
		return null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
