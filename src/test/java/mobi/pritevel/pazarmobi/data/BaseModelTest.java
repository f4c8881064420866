/*
 * Checks that BaseModel.parseJson turns a column-wise page into Items. Each row's values go to the
 * fields named in the fields array, including the dotted stand._id, which builds a nested Stand.
 * An int distance of 2 reads as 2.0, and nulls leave price and stand null.
 */
package mobi.pritevel.pazarmobi.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseModelTest {
	@Test
	public void pagedRowsFillFieldsByNameWithTheirTypes() throws Exception {
		JSONObject jo = new JSONObject("{type:'PMItem', fields:['numLikes','_id','price','distance','created',"
				+ "'allowComments','stand._id'], data:[[3,'i1',180.5,2,'2014-03-01T10:00:00.000Z',true,'s1'],"
				+ "[0,'i2',null,0.5,'2014-03-02T10:00:00.000Z',false,null]]}");
		List<Item> items = BaseModel.parseJson(jo, Item.class);
		Item a = items.get(0), b = items.get(1);
		assertEquals("i1", a._id);
		assertEquals(3, a.numLikes);
		assertEquals(180.5, a.price, 0);
		assertEquals(2.0, a.distance, 0);
		assertEquals(new DateTime(2014, 3, 1, 10, 0, DateTimeZone.UTC).getMillis(), a.created.getMillis());
		assertEquals(true, a.allowComments);
		assertEquals("s1", a.stand._id);
		assertNull(b.price);
		assertNull(b.stand);
		assertEquals(0.5, b.distance, 0);
		// The type tag is checked first: PMOther instead of PMItem gives null, not an empty list.
		assertNull(BaseModel.parseJson(new JSONObject("{type:'PMOther', fields:[], data:[[]]}"), Item.class));
	}
}
