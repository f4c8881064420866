/*
 * Puts the device's last known GPS fix at fixed coordinates near the test items i7 and i8. It then
 * waits for Browse to show all nine tiles, opens the radius dialog from the button set and picks
 * its first option. The list must then narrow to exactly i7 and i8.
 */
package mobi.pritevel.pazarmobi.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import mobi.pritevel.pazarmobi.AppTestCase;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.R;

/** The radius button narrows Browse to nearer items. */
public class RadiusTest extends AppTestCase {
	@Test
	public void pickingTheSmallestRadiusListsNearItemsOnly() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.98); // Zeynep's home, where her items i7 and i8 are
		here.setLongitude(28.872);
		// The fix is stamped with the current time.
		here.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		MainActivity main = startMain();
		ListView list = (ListView) main.findViewById(R.id.list_view);
		// Waiting for all nine tiles first makes the later narrowing a real change.
		waitFor(() -> ItemTiles.ids(list).size() == 9);

		main.getButtonSet().getButton("radius").performClick();
		// Option 0 of the dialog is the smallest radius.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> ItemTiles.ids(list).equals(Arrays.asList("i7", "i8")));
	}
}
