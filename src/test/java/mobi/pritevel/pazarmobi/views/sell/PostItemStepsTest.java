/*
 * Builds PostItemActivity directly, adds four bitmaps to its mBitmaps list and switches between
 * showDetailsForm and showTakePicFragment. The main looper is idled after each switch so that the
 * posted fragment change runs. It checks that the thumbnails are rebuilt with no toast, and that a
 * picture left open when moving to the details can be viewed again on return. After a recreate
 * with one bitmap added, Next must start the market selection.
 */
package mobi.pritevel.pazarmobi.views.sell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.views.pazar.PazarSelectionActivity;

/** The selling steps: back from the details, and after Android restarts the screen. */
public class PostItemStepsTest extends AppTestCase {
	@Test
	public void fourPicturesShowAgainAndARestartGoesOnFromThePictures() throws Exception {
		signIn("fb-zeynep");
		ActivityController<PostItemActivity> c = Robolectric.buildActivity(PostItemActivity.class).setup();
		PostItemActivity post = c.get();
		for (int i = 0; i < 4; i++)
			post.mBitmaps.add(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		post.showDetailsForm();
		shadowOf(Looper.getMainLooper()).idle();
		post.showTakePicFragment();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, ((ViewGroup) post.findViewById(R.id.thumb_container)).getChildCount());
		// Returning to the pictures must not raise any toast.
		assertEquals(0, ShadowToast.shownToastCount());
		// a picture still viewed when leaving for the details: back again, viewing one works
		((ViewGroup) post.findViewById(R.id.thumb_container)).getChildAt(1).performClick();
		post.showDetailsForm();
		shadowOf(Looper.getMainLooper()).idle();
		post.showTakePicFragment();
		shadowOf(Looper.getMainLooper()).idle();
		((ViewGroup) post.findViewById(R.id.thumb_container)).getChildAt(1).performClick();
		assertEquals(View.VISIBLE, post.findViewById(R.id.confirm).getVisibility());

		post.showDetailsForm();
		shadowOf(Looper.getMainLooper()).idle();
		// recreate() returns a new activity instance, so post is read again, and one bitmap is
		// added to that instance before Next is pressed.
		post = c.recreate().get();
		post.mBitmaps.add(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		post.mNextButton.performClick();
		assertEquals(PazarSelectionActivity.class.getName(), shadowOf(post).getNextStartedActivity().getComponent().getClassName());
	}
}
