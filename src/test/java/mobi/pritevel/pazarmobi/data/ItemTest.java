/*
 * Checks Item two ways: built from the API's JSON and copied through a Parcel, and split into rows
 * of tiles that a reused row view must show correctly.
 */
package mobi.pritevel.pazarmobi.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.pritevel.pazarmobi.R;

@RunWith(RobolectricTestRunner.class)
public class ItemTest {
	@Test
	public void readsTheApiShapeAndCrossesAParcel() throws Exception {
		Item item = new Item(new JSONObject("{_id:'i9', numImages:2, caption:'Gitar', user:['u3','zeynep','Zeynep'],"
				+ " price:300.5, created:'2014-03-01T10:15:00Z', allowComments:true, pazarId:14,"
				+ " stand:{_id:'s1', name:'Köşe', alias:'kose', position:[28.97, 41.01]},"
				+ " comments:[[7, '2014-03-02T09:00:00Z', 'Ölçü?', ['u1','ayse','Ayşe']]]}"));
		// numImages 2 yields two URLs; index 1 is built from the item id and the image number.
		assertEquals("http://pazarmobi.blob.core.windows.net/items/i9/1.jpg", item.images[1]);
		// user comes as an array of id, alias and name, so index 1 becomes the alias.
		assertEquals("zeynep", item.user.alias);
		assertEquals(300.5, item.price, 0);
		assertEquals(new DateTime("2014-03-01T10:15:00Z").getMillis(), item.created.getMillis());
		assertEquals("Köşe", item.stand.name);
		assertEquals(14, item.pazarId);
		assertEquals("Ölçü?", item.comments[0].body);
		assertEquals("ayse", item.comments[0].user.alias);
		assertEquals(7, item.comments[0].id);

		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds to the start after writing; without this, createFromParcel would read from the
		// end of the data.
		parcel.setDataPosition(0);
		Item back = Item.CREATOR.createFromParcel(parcel);
		assertEquals("i9", back._id);
		assertEquals(item.images[1], back.images[1]);
		assertEquals("Gitar", back.caption);
		assertEquals(300.5, back.price, 0);
		assertEquals(14, back.pazarId);
		assertTrue(back.allowComments);
		assertEquals("kose", back.stand.alias);
		// Position arrays are longitude first: [28.97, 41.01] gives latitude 41.01 and longitude
		// 28.97, and the order survives the parcel.
		assertEquals(41.01, back.stand.position.latitude, 0);
		assertEquals(28.97, back.stand.position.longitude, 0);

		// a stand given only by id and name
		item = new Item(new JSONObject("{_id:'i2', numImages:0, user:['u1','a','A'], standId:'s2', standName:'Moda'}"));
		assertEquals("s2", item.stand._id);
		assertEquals("Moda", item.stand.name);
	}

	@Test
	public void itemsGoIntoRowsOfThree() {
		List<Item> items = new ArrayList<Item>();
		for (int i = 0; i < 7; i++)
			items.add(new Item("i" + i));
		// Seven items in rows of three give 3 rows holding 3, 3 and 1 items.
		List<Item.ItemGroup> rows = Item.ItemGroup.from(items, 3, false, false);
		assertEquals(3, rows.size());
		// the last row holds the seventh item alone: its other tiles are hidden
		View row = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.item_list_row, null);
		rows.get(2).bindToView(2, row, null, null);
		assertEquals("i6", ((Item) row.findViewById(R.id.item1).findViewById(R.id.image).getTag())._id);
		assertEquals(View.GONE, row.findViewById(R.id.item2).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.item3).getVisibility());
		// The same view is bound again, as a ListView recycles rows: row 1 holds i3, i4 and i5, so
		// the third tile's tag must change to i5.
		rows.get(1).bindToView(1, row, null, null);
		assertEquals("i5", ((Item) row.findViewById(R.id.item3).findViewById(R.id.image).getTag())._id);

		// A null list gives an empty list of rows rather than an exception.
		assertEquals(0, Item.ItemGroup.from(null, 3, false, false).size());
	}
}
