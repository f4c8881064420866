/*
 * Calls PMRequest against the stub API through a helper that records the listener's success flag
 * and data, then waits until the listener has run. One test shows that a get with cache minutes
 * reuses the answer, one that failures give the error code as a string, including NETWORK_ERROR
 * for a port with no server, and one that a post with File values sends both files.
 */
package mobi.pritevel.pazarmobi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import mobi.pritevel.pazarmobi.AppTestCase;

/** PMRequest's rules: the cache, the failure value, multipart files. */
public class PMRequestTest extends AppTestCase {
	/** { success, data } of one request; cache < 0 means a post. */
	private Object[] call(String path, int cache, Map<String, Object> params) throws Exception {
		// answer[0] stays null until onComplete runs, which is what the wait checks.
		final Object[] answer = new Object[2];
		PMRequestListener listener = new PMRequestListener() {
			public void onComplete(boolean success, Object data) {
				answer[0] = success;
				answer[1] = data;
			}
		};
		PMRequest req = new PMRequest(RuntimeEnvironment.getApplication(), null);
		// A negative cache selects a post with params. For a get, params is not used.
		if (cache < 0)
			req.post(path, params, listener);
		else
			req.get(path, cache, listener);
		waitFor(new Condition() {
			public boolean met() {
				return answer[0] != null;
			}
		});
		return answer;
	}

	private int numViews(Object[] answer) throws Exception {
		return ((JSONObject) answer[1]).getJSONObject("item").getInt("numViews");
	}

	@Test
	public void getWithCacheMinutesReusesTheAnswer() throws Exception {
		// i1 has 34 views; hit=1 counts one, but the cached second get never reaches the server.
		assertEquals(35, numViews(call("/items/i1?hit=1", 60, null)));
		// With 60 cache minutes the second get is served from the cache, so the count stays at 35
		// rather than 36.
		assertEquals(35, numViews(call("/items/i1?hit=1", 60, null)));
		// A cache of 0 goes to the server, and hit=0 adds no view, so 35 shows that the server saw
		// only one hit.
		assertEquals(35, numViews(call("/items/i1?hit=0", 0, null)));
	}

	@Test
	public void failureGivesTheErrorCodeAsString() throws Exception {
		Object[] notFound = call("/items/nothing?hit=0", 0, null);
		assertFalse((Boolean) notFound[0]);
		assertEquals("NOT_FOUND", notFound[1]);
		// No one is signed in during this test, so /me fails with UNAUTHORIZED.
		assertEquals("UNAUTHORIZED", call("/me", 60, null)[1]);
		// Binding port 0 takes a free port, and closing it leaves nothing listening there, so the
		// request cannot connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("pazarmobi.api", "http://127.0.0.1:" + closed.getLocalPort() + "/v2");
		assertEquals("NETWORK_ERROR", call("/pazars", 0, null)[1]);
	}

	@Test
	public void postWithFilesSendsThemAsMultipart() throws Exception {
		signIn("fb-ayse");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("caption", "Çift resimli lamba");
		params.put("pazarId", 3);
		params.put("standId", "");
		for (String name : new String[] { "image0", "image1" }) {
			File f = File.createTempFile(name, ".jpg");
			FileOutputStream out = new FileOutputStream(f);
			out.write(new byte[] { 1, 2, 3 });
			out.close();
			// File values in params are sent as file parts, and the other values are sent as plain
			// fields.
			params.put(name, f);
		}
		JSONObject item = ((JSONObject) call("/items", -1, params)[1]).getJSONObject("item");
		// numImages of 2 shows that both file parts reached the server.
		assertEquals(2, item.getInt("numImages"));
		assertEquals("Çift resimli lamba", item.getString("caption"));
	}
}
