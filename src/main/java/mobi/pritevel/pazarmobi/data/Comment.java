/*
 * Comment model parsed either from a keyed JSON object or from a positional JSON array; Item uses
 * the positional form for the comments embedded in it.
 */
package mobi.pritevel.pazarmobi.data;

import java.text.ParseException;

import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.utils.DateUtil;
import mobi.pritevel.pazarmobi.utils.Log;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment extends BaseModel {

	public int id;
	public DateTime date;
	public String body;
	public User user;

	public Comment() {
	}
	
	
	public Comment(JSONObject obj) {
		try {
			// A missing key or an unparsable date is only logged. Fields assigned before the
			// failure keep their values, and the rest stay at their defaults.
			id = obj.getInt("_id");
			body = obj.getString("body");
			user = new User(obj.getJSONObject("user"));
			date = DateUtil.toCalendar(obj.getString("date"));
		} catch (JSONException e) {
			Log.i(PM.TAG, "json error while parsing item: " + e.getLocalizedMessage());
		} catch (ParseException e) {
			Log.i(PM.TAG, "cannot parse created date");
		}
	}

	public Comment(JSONArray arr) {
		try {
			// Positions are fixed: 0 id, 1 date, 2 body, 3 user as a nested array.
			id = arr.getInt(0);
			date = DateUtil.toCalendar(arr.getString(1));
			body = arr.getString(2);			
			user = new User(arr.getJSONArray(3));
		} catch (JSONException e) {
			Log.i(PM.TAG, "json error while parsing item: " + e.getLocalizedMessage());
		} catch (ParseException e) {
			Log.i(PM.TAG, "cannot parse created date");
		}
	}

	/**
	 * Names with no matching field are ignored.
	 */
	@Override
	void setProperty(String field, Object newVal) {
	}

	
	
}
