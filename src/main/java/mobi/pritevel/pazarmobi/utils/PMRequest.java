/*
 * Sends HTTP calls to the API on a pool shared by every instance and delivers each result on the
 * main thread. get, post and del build a Call, whose constructor copies the params and headers on
 * the caller's thread. start records it in mRunning, updates the progress bar and queues it. The
 * worker's execute fills success and data, then a post to the main looper removes the call and
 * calls the listener. mRunning and the progress bar are shared under this instance's lock, and GET
 * bodies with cacheMinutes above zero go into one static cache keyed by full URL.
 */
package mobi.pritevel.pazarmobi.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.PM;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Calls the API off the main thread and answers on it. On success the listener gets the parsed JSON
 * (JSONObject, JSONArray or JSONObject.NULL), on failure the server's error code, "HTTP_<status>"
 * or "NETWORK_ERROR". The progress bar, if any, shows while requests of this instance run.
 * Requests dropped by cancelAll never call back.
 */
public class PMRequest {
	/**
	 * At most four calls run at once across all instances; more wait in the queue. Daemon threads
	 * do not keep the process alive.
	 */
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "PMRequest");
			t.setDaemon(true);
			return t;
		}
	});
	/** Answer bodies by full URL: { expiry time in ms, body }. */
	private static final Map<String, Object[]> sCache = new HashMap<String, Object[]>();

	/**
	 * May be null, in which case updateProgress does nothing.
	 */
	private ProgressBar mProgressBar;
	/**
	 * Calls started and not yet delivered or cancelled; guarded by this instance's lock.
	 */
	private List<Call> mRunning = new ArrayList<Call>();

	public PMRequest(Context context, ProgressBar progressBar) {
		mProgressBar = progressBar;
	}

	public void get(String path, PMRequestListener listener) {
		get(path, 0, listener);
	}

	/**
	 * With cacheMinutes 0 or less the cache is neither read nor written. With 5, a body fetched at
	 * time t is served again until t plus 300000 ms.
	 */
	public void get(String path, int cacheMinutes, PMRequestListener listener) {
		start(new Call("GET", path, null, cacheMinutes, false, listener));
	}

	public void post(String path, PMRequestListener listener) {
		post(path, null, listener);
	}

	public void post(String path, Map<String, Object> params, PMRequestListener listener) {
		post(path, params, false, listener);
	}

	/**
	 * silent: no progress bar (the chat sends while the user goes on typing), and not cancelled by
	 * cancelAll, so what it sent is kept.
	 */
	public void post(String path, Map<String, Object> params, boolean silent, PMRequestListener listener) {
		start(new Call("POST", path, params, 0, silent, listener));
	}

	public void del(String path, PMRequestListener listener) {
		start(new Call("DELETE", path, null, 0, false, listener));
	}

	/**
	 * Only non-silent calls are flagged, so only their listeners are skipped. The list is emptied
	 * for every call, so the bar hides at once.
	 */
	public synchronized void cancelAll() {
		for (Call c : mRunning)
			if (!c.silent)
				c.cancelled = true;
		mRunning.clear();
		updateProgress();
	}

	/** Synchronized as GcmIntentService checks messages from its worker thread. */
	private synchronized void start(Call call) {
		// Added before it is queued, so the delivery step always finds it here to remove.
		mRunning.add(call);
		updateProgress();
		sExecutor.execute(call);
	}

	/**
	 * Called with the instance lock held. The bar shows while at least one non-silent call is
	 * listed.
	 */
	private void updateProgress() {
		if (mProgressBar == null)
			return;
		boolean shown = false;
		for (Call c : mRunning)
			shown |= !c.silent;
		mProgressBar.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	/**
	 * One request. The worker thread writes success and data; the main thread reads them only
	 * after the Handler post.
	 */
	private class Call implements Runnable {
		final String method, url;
		final int cacheMinutes;
		final boolean silent;
		final PMRequestListener listener;
		final Map<String, Object> params = new LinkedHashMap<String, Object>();
		final Map<String, String> headers = new HashMap<String, String>();
		/**
		 * Set by cancelAll and checked when the result is delivered.
		 */
		volatile boolean cancelled;
		boolean success;
		Object data;

		/** Reads the params and the headers on the calling (main) thread. */
		Call(String method, String path, Map<String, Object> params, int cacheMinutes, boolean silent, PMRequestListener listener) {
			this.method = method;
			// A "pazarmobi.api" system property replaces PM.API_HOST as the base. The path is
			// appended as is, so a query string is part of the cache key.
			this.url = System.getProperty("pazarmobi.api", PM.API_HOST) + path;
			this.cacheMinutes = cacheMinutes;
			this.silent = silent;
			this.listener = listener;
			// Null values are dropped. Files stay File objects for multipart; any other value
			// becomes a String. The LinkedHashMap keeps the caller's order in the body.
			if (params != null)
				for (Map.Entry<String, Object> p : params.entrySet())
					if (p.getValue() != null)
						this.params.put(p.getKey(), p.getValue() instanceof File ? p.getValue() : String.valueOf(p.getValue()));
			// Headers reflect the token, device id and location at the moment of the call, not
			// when the worker runs it.
			headers.put("User-Agent", App.userAgent);
			if (App.deviceId() != null)
				headers.put("X-PM-Device", App.deviceId());
			if (App.currentUser() != null)
				headers.put("X-PM-Token", App.currentUser().token);
			LatLng loc = App.location();
			if (loc != null)
				headers.put("X-PM-Location", loc.latitude + "," + loc.longitude);
		}

		@Override
		public void run() {
			execute();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// The cancel check and the removal share cancelAll's lock; the listener runs
					// outside it.
					synchronized (PMRequest.this) {
						if (cancelled)
							return;
						mRunning.remove(Call.this);
						updateProgress();
					}
					listener.onComplete(success, data);
				}
			});
		}

		private void execute() {
			int status = 0;
			HttpURLConnection con = null;
			try {
				String body = null;
				synchronized (sCache) {
					Object[] cached = sCache.get(url);
					// A hit needs cacheMinutes above zero and an unexpired entry. An expired entry
					// stays in the map until a later store overwrites it.
					if (cacheMinutes > 0 && cached != null && (Long) cached[0] > System.currentTimeMillis())
						body = (String) cached[1];
				}
				if (body == null) {
					con = (HttpURLConnection) new URL(url).openConnection();
					con.setRequestMethod(method);
					con.setConnectTimeout(15000);
					con.setReadTimeout(30000);
					for (Map.Entry<String, String> h : headers.entrySet())
						con.setRequestProperty(h.getKey(), h.getValue());
					// Only POST writes a body; GET and DELETE send headers only.
					if (method.equals("POST"))
						writeBody(con);
					status = con.getResponseCode();
					success = status >= 200 && status < 300;
					// getErrorStream can be null, and read then returns "", so errorCode falls
					// back to "HTTP_<status>".
					body = read(success ? con.getInputStream() : con.getErrorStream());
					if (!success) {
						data = errorCode(body, status);
						return;
					}
					// Only 2xx bodies are stored.
					if (cacheMinutes > 0)
						synchronized (sCache) {
							sCache.put(url, new Object[] { System.currentTimeMillis() + cacheMinutes * 60000L, body });
						}
				}
				success = true;
				// A blank body gives JSONObject.NULL; otherwise the first JSON value in the body
				// is returned.
				data = body.trim().length() == 0 ? JSONObject.NULL : new JSONTokener(body).nextValue();
			} catch (IOException e) {
				Log.w(PM.TAG, method + " " + url + ": " + e);
				success = false;
				data = "NETWORK_ERROR";
			} catch (JSONException e) {
				Log.w(PM.TAG, method + " " + url + ": " + e.getMessage());
				success = false;
				// A body that does not parse reports the status, e.g. "HTTP_200". A cached body
				// leaves status at 0, giving "HTTP_0".
				data = "HTTP_" + status;
			} finally {
				if (con != null)
					con.disconnect();
			}
		}

		/** Form fields, or multipart when any value is a File. */
		private void writeBody(HttpURLConnection con) throws IOException {
			con.setDoOutput(true);
			// Without files, e.g. {a=1, b="x y"} is sent as "a=1&b=x+y".
			if (!hasFile()) {
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, Object> p : params.entrySet())
					sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(p.getKey(), "UTF-8"))
							.append('=').append(URLEncoder.encode((String) p.getValue(), "UTF-8"));
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = con.getOutputStream();
				out.write(sb.toString().getBytes("UTF-8"));
				out.close();
				return;
			}
			String boundary = "PMRequest" + System.nanoTime();
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = con.getOutputStream();
			for (Map.Entry<String, Object> p : params.entrySet()) {
				// Each part is the boundary line, a Content-Disposition with the field name, a
				// blank line, then the value or file bytes, then CRLF. A final "--boundary--" line
				// closes the body.
				String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getKey() + "\"";
				if (p.getValue() instanceof File) {
					File f = (File) p.getValue();
					out.write((head + "; filename=\"" + f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
					InputStream in = new FileInputStream(f);
					copy(in, out);
					in.close();
				} else {
					out.write((head + "\r\n\r\n" + p.getValue()).getBytes("UTF-8"));
				}
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
		}

		private boolean hasFile() {
			for (Object v : params.values())
				if (v instanceof File)
					return true;
			return false;
		}
	}

	private static String errorCode(String body, int status) {
		try {
			// {"error":"BAD_TOKEN"} gives "BAD_TOKEN". Non-JSON text or an empty or missing
			// "error" gives e.g. "HTTP_404".
			String code = new JSONObject(body).optString("error");
			if (code.length() > 0)
				return code;
		} catch (JSONException e) {
		}
		return "HTTP_" + status;
	}

	private static String read(InputStream in) throws IOException {
		if (in == null)
			return "";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		in.close();
		return out.toString("UTF-8");
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		// Copies until read returns 0 or -1.
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
	}
}
