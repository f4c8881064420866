/*
 * Drives sign-in end to end against the test server. Each test reaches LoginActivity through
 * openLogin, presses a sign-in button, and takes the activity finishing as the sign of success.
 * The Facebook case also checks the welcome toast, and that a fresh SessionManager reads back the
 * same user, so the sign-in outlives a restart. The retry case points the pazarmobi.api system
 * property, which holds the API base URL, at a local server that answers every request with 401.
 * It restores the property in finally so later tests reach the shared server again.
 */
package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.Session;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.User;
import mobi.pritevel.pazarmobi.utils.SessionManager;
import mobi.pritevel.pazarmobi.views.login.LoginActivity;

/** Sign in. */
public class LoginTest extends AppTestCase {
	/** Signed out, a tab past Stands opens LoginActivity. */
	private LoginActivity openLogin() throws Exception {
		// Selecting TAB_MY_ITEMS while signed out starts LoginActivity instead of showing the tab.
		MainActivity main = startMain();
		main.getActionBar().setSelectedNavigationItem(MainActivity.TAB_MY_ITEMS);
		// The activity is built from the very intent MainActivity started, so any extras it
		// carries reach LoginActivity.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	@Test
	public void facebookSignInIsKeptAcrossRestart() throws Exception {
		final LoginActivity login = openLogin();
		login.findViewById(R.id.login_button).performClick();
		waitFor(new Condition() {
			public boolean met() {
				return login.isFinishing();
			}
		});
		User user = App.currentUser();
		assertEquals(login.getString(R.string.welcome, user.name), ShadowToast.getTextOfLatestToast());
		// A new SessionManager on the application reads the stored user rather than App's
		// in-memory one, and this is what makes the check hold across a restart.
		User restored = new SessionManager(RuntimeEnvironment.getApplication()).getCurrentUser();
		assertEquals(user.getId(), restored.getId());
		assertEquals(user.token, restored.token);
		assertEquals(user.frames, restored.frames);
	}

	@Test
	public void googleSignInGivesAUser() throws Exception {
		final LoginActivity login = openLogin();
		login.findViewById(R.id.sign_in_button).performClick();
		waitFor(new Condition() {
			public boolean met() {
				return login.isFinishing();
			}
		});
		assertTrue(App.currentUser().token.length() > 0);
	}

	@Test
	public void failedFacebookTryIsRepeatedOnce() throws Exception {
		LoginActivity login = openLogin();
		final AtomicInteger auths = new AtomicInteger();
		// Port 0 lets the system choose a free port, which is read back from getAddress for the
		// base URL.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/v2", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				// Every request gets the 401 answer, but only paths ending in /auth are counted,
				// so auths holds the number of sign-in tries.
				if (ex.getRequestURI().getPath().endsWith("/auth"))
					auths.incrementAndGet();
				byte[] body = "{\"error\":\"UNAUTHORIZED\"}".getBytes("UTF-8");
				ex.sendResponseHeaders(401, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		failing.start();
		System.setProperty("pazarmobi.api", "http://127.0.0.1:" + failing.getAddress().getPort() + "/v2");
		try {
			login.findViewById(R.id.login_button).performClick();
			waitFor(new Condition() {
				public boolean met() {
					// Both parts are needed: two tries alone could be seen before the retry has
					// finished failing, while the Facebook session still reports open.
					return auths.get() >= 2 && !Session.getActiveSession().isOpened();
				}
			});
			// Exactly two means one try plus one repeat; a third try would fail this.
			assertEquals(2, auths.get());
			assertNull(App.currentUser());
			assertFalse(login.isFinishing());
		} finally {
			System.setProperty("pazarmobi.api", server.url());
			failing.stop(0);
		}
	}
}
