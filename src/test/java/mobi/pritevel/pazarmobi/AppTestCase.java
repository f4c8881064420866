package mobi.pritevel.pazarmobi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import mobi.pritevel.pazarmobi.data.User;
import mobi.pritevel.pazarmobi.utils.PMRequest;
import mobi.pritevel.pazarmobi.utils.PMRequestListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import apistub.ApiServer;

/** Starts the API replacement for each test and waits for the app's requests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected ApiServer server;

	public interface Condition {
		boolean met() throws Exception;
	}

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds (requests answer on other threads). */
	public static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.met())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Signs in as LoginActivity does after a provider's token: /auth, then the session. Seeded
	 * tokens: "fb-ayse" (u1, stand s1, items i1-i3), "fb-zeynep" (u3, no frames); others make a
	 * new user.
	 */
	protected User signIn(String facebookToken) throws Exception {
		final Object[] answer = new Object[1];
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("facebookAccessToken", facebookToken);
		new PMRequest(RuntimeEnvironment.getApplication(), null).post("/auth", params, new PMRequestListener() {
			public void onComplete(boolean success, Object data) {
				answer[0] = data;
			}
		});
		waitFor(new Condition() {
			public boolean met() {
				return answer[0] != null;
			}
		});
		User user = new User(((JSONObject) answer[0]).getJSONObject("user"));
		App.session.setCurrentUser(user);
		return user;
	}

	protected MainActivity startMain() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		return c.get();
	}
}
