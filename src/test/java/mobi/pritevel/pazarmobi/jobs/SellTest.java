/*
 * Drives the selling flow end to end under Robolectric as a signed-in user with no frames: it
 * opens the My Items tab, taps sell, then takes a shot, picks a gallery picture, drops the first
 * one, picks a market, fills the details and posts. The flow lives in the static postWithoutFrames
 * so that another test can carry on from the post screen it returns. shootPickDropAndPost only
 * signs in and starts the main screen first. Several steps only take effect after the main looper
 * runs posted or delayed work, so the test uses waitFor or idles the looper between clicks.
 */
package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.views.profile.ProductListActivity;
import mobi.pritevel.pazarmobi.views.sell.PostItemActivity;

/** Sell an item, with no frames left (NOT_ENOUGH_FRAMES opens the frames products). */
public class SellTest extends AppTestCase {
	/**
	 * Finds a view by its visible text rather than its id, searching the whole window tree for the
	 * string resource. It returns the first match, so an earlier view with the same text would be
	 * chosen, and get(0) throws IndexOutOfBoundsException when nothing matches.
	 */
	static View button(Activity a, int text) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().getRootView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	@Test
	public void shootPickDropAndPost() throws Exception {
		signIn("fb-zeynep");
		postWithoutFrames(startMain());
	}

	/**
	 * Signed in as a user with no frames: shoots, picks, drops, fills the form and posts; returns
	 * the post screen once NOT_ENOUGH_FRAMES has started the frames products (PaidPurchaseTest
	 * buys them there, and the post is sent again).
	 */
	public static PostItemActivity postWithoutFrames(MainActivity main) throws Exception {
		// Registers camera 0 as back-facing with a 90 degree orientation, so the post screen has a
		// back camera to open.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		main.getActionBar().getTabAt(MainActivity.TAB_MY_ITEMS).select();
		final ListView list = (ListView) main.get(MainActivity.TAB_MY_ITEMS).getView().findViewById(R.id.list_view);
		// Selling starts only after the tab's list holds its two items, so later steps begin from
		// a loaded tab.
		waitFor(() -> list.getAdapter().getCount() == 2);

		main.getButtonSet().getButton("sell").performClick();
		// Robolectric does not launch started activities by itself, so the intent queued by the
		// sell click is used to build the post screen.
		final PostItemActivity post = Robolectric.buildActivity(PostItemActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The preview surface comes up and the camera opens.
		final ViewGroup preview = (ViewGroup) post.findViewById(R.id.preview_container);
		SurfaceView surface = (SurfaceView) preview.getChildAt(0);
		SurfaceHolder holder = surface.getHolder();
		// Robolectric never creates the preview surface on its own, so surfaceCreated is fired by
		// hand. The callbacks are copied first so that one changing the holder's callback list
		// cannot break the loop.
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks()))
			cb.surfaceCreated(holder);
		final ViewGroup thumbs = (ViewGroup) post.findViewById(R.id.thumb_container);

		// A camera shot: accept it.
		post.findViewById(R.id.button_capture).performClick();
		final View confirm = post.findViewById(R.id.confirm);
		waitFor(() -> confirm.getVisibility() == View.VISIBLE);
		post.findViewById(R.id.button_accept).performClick();
		// Idling for one second lets delayed main-looper work run, after which the accepted shot
		// is a single 640 by 640 thumbnail.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, thumbs.getChildCount());
		Bitmap shot = ((BitmapDrawable) ((ImageView) thumbs.getChildAt(0)).getDrawable()).getBitmap();
		assertEquals(640, shot.getWidth());
		assertEquals(640, shot.getHeight());

		// A gallery pick (the crop writes temp.jpg).
		post.findViewById(R.id.button_browse).performClick();
		Bitmap picked = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
		// Writes a 640x640 JPEG at temp.jpg in external storage, then answers the started browse
		// activity with RESULT_OK so the screen reads that file as the pick.
		FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/temp.jpg");
		picked.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, thumbs.getChildCount());

		// View the first and drop it.
		thumbs.getChildAt(0).performClick();
		// Tapping a thumbnail brings the confirm panel back, and reject then removes that picture,
		// which leaves one of the two.
		assertEquals(View.VISIBLE, confirm.getVisibility());
		post.findViewById(R.id.button_reject).performClick();
		assertEquals(1, thumbs.getChildCount());

		// Next asks for the market, then the details form.
		button(post, R.string.next).performClick();
		// The market screen's answer carries pazarId 14 as an extra, and idle() runs the posted
		// work that brings up the details form.
		shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("pazarId", 14));
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) post.findViewById(R.id.description)).setText("Bağlama, sapı onarıldı");
		((EditText) post.findViewById(R.id.price)).setText("220");
		post.findViewById(R.id.allowComments).performClick();
		// Checking allow comments opens a warning dialog, which is dismissed before posting.
		assertEquals(post.getString(R.string.allow_comments_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// No frames: the product list for frames.
		button(post, R.string.post).performClick();
		assertFalse(button(post, R.string.post).isEnabled()); // one post at a time
		// peek leaves the intent queued, so a caller that goes on from the product list can still
		// take it.
		waitFor(() -> shadowOf(post).peekNextStartedActivity() != null);
		Intent buy = shadowOf(post).peekNextStartedActivity();
		assertEquals(ProductListActivity.class.getName(), buy.getComponent().getClassName());
		// The frames extra set to true marks this as the frames product list, which is what the
		// post error led to.
		assertTrue(buy.getBooleanExtra("frames", false));
		return post;
	}
}
