/*
 * Builds a Stand from the API's JSON, then loads a later, partial answer into the same object to
 * see which fields survive it and which are reset.
 */
package mobi.pritevel.pazarmobi.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StandTest {
	@Test
	public void loadJsonReadsTheApiShapeAndKeepsWhatALaterAnswerLeavesOut() throws Exception {
		Stand stand = new Stand(new JSONObject("{_id:'s1', name:'Köşe', alias:'kose', distance:2.6,"
				+ " mobilePhone:'0532', status:0, position:[28.97, 41.01], latestItems:['i1','i2'],"
				+ " items:[{_id:'i3', numImages:1, user:['u1','a','A']}], created:'2014-03-01'}"));
		assertEquals("0532", stand.gsmPhone);
		// Status 0 maps to Trial; in the second answer, 2 maps to Activated.
		assertEquals(Stand.StandStatus.Trial, stand.status);
		assertEquals(41.01, stand.position.latitude, 0);
		assertEquals(28.97, stand.position.longitude, 0);
		// full items replace the ids of latestItems
		assertEquals(1, stand.items.size());
		assertEquals("i3", stand.items.get(0)._id);
		assertEquals(2014, stand.created.getYear());

		// This answer has no name, position or full items: name keeps its value, position becomes
		// null, and items are rebuilt from the latestItems ids.
		stand.loadJSON(new JSONObject("{status:2, latestItems:['i1','i2']}"));
		assertEquals("Köşe", stand.name);
		assertEquals(Stand.StandStatus.Activated, stand.status);
		assertEquals("i2", stand.items.get(1)._id);
		assertNull(stand.position);
	}
}
