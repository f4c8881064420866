/*
 * As the stand's owner, the test clears the land phone of stand s1, opens the stand's item list
 * and follows its info button to the info screen. There it checks the about text, title, map
 * marker, relative creation date and phone buttons. The mobile button opens a dialog first, so no
 * call intent exists until the dialog's first item is clicked. The last part points the API at an
 * address with no server and checks that the screen stays open once its progress bar hides.
 */
package mobi.pritevel.pazarmobi.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.maps.MapAccess;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Stand;
import mobi.pritevel.pazarmobi.views.item.ItemListActivity;
import mobi.pritevel.pazarmobi.views.stand.StandInfoActivity;

/** The info button on a stand's items. */
public class StandInfoTest extends AppTestCase {
	@Test
	public void infoShowsAboutPhonesMapAndDate() throws Exception {
		// The editor sends both phone fields: a cleared land line gets no button.
		signIn("fb-ayse");
		MyItemsTest.call("/stands/s1", new HashMap<String, Object>(Map.of("landPhone", "")));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemListActivity.class);
		intent.putExtra("stand", new Stand("s1"));
		// The item list gets the stand as a Stand extra built from the id s1 alone.
		ItemListActivity items = Robolectric.buildActivity(ItemListActivity.class, intent).setup().get();
		items.findViewById(R.id.stand_info).performClick();
		intent = shadowOf(items).getNextStartedActivity();
		assertEquals(StandInfoActivity.class.getName(), intent.getComponent().getClassName());
		final StandInfoActivity info = Robolectric.buildActivity(StandInfoActivity.class, intent).setup().get();
		final TextView about = (TextView) info.findViewById(R.id.stand_about);
		// No field is read until the about text is on screen, because the title, marker and date
		// are checked against the same loaded stand.
		waitFor(new Condition() {
			public boolean met() {
				return about.isShown();
			}
		});
		assertTrue(about.getText().toString().startsWith("Kadıköy'de"));
		assertEquals("Ayşe'nin Köşesi", ((TextView) info.findViewById(R.id.stand_title)).getText().toString());
		// MapAccess.marker reads the position of the marker the screen placed, and both
		// coordinates are compared within 1e-9.
		LatLng marker = MapAccess.marker(info);
		assertEquals(40.991, marker.latitude, 1e-9);
		assertEquals(29.0275, marker.longitude, 1e-9);
		// The creation date is shown relative to now, so it ends in önce, the past form DateUtil
		// produces.
		assertTrue(((TextView) info.findViewById(R.id.stand_create_date)).getText().toString().endsWith("önce"));

		assertEquals(View.GONE, info.findViewById(R.id.stand_land_phone).getVisibility());
		Button mobile = (Button) info.findViewById(R.id.stand_gsm_phone);
		mobile.performClick();
		// A null here proves that the tap opened a dialog instead of starting a call.
		assertTrue(shadowOf(info).getNextStartedActivity() == null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent call = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:05321112233"), call.getData());

		// with the server out of reach the screen stays with the stand it was given
		System.setProperty("pazarmobi.api", "http://127.0.0.1:1/v2");
		// The intent from the item list is reused, so the offline screen still receives its Stand
		// extra.
		StandInfoActivity offline = Robolectric.buildActivity(StandInfoActivity.class, intent).setup().get();
		// The progress bar going back to GONE marks the end of the failed load. isFinishing being
		// false shows that the screen did not close on the error.
		waitFor(() -> offline.getButtonSet().getProgressBar().getVisibility() == View.GONE);
		assertFalse(offline.isFinishing());
	}
}
