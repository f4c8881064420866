/*
 * Base for models filled from a column-based JSON payload. parseJson reads a type string, one
 * shared list of field names and a list of value rows. It creates one model per row and passes
 * each row, with the names, to setProperties. setProperties writes each value into the declared
 * field of that name by reflection, and sends names with no such field to the subclass's
 * setProperty.
 */
package mobi.pritevel.pazarmobi.data;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.utils.DateUtil;
import mobi.pritevel.pazarmobi.utils.Log;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseModel {

	/**
	 * Auto convert field names of an entity to the matching declared fields,
	 * falling back to setProperty for names without a field.
	 */
	public void setProperties(JSONArray fields, JSONArray values) {
		// getDeclaredField looks only at fields declared on the runtime class itself, so a field
		// inherited from a superclass goes to setProperty instead.
		Class<?> c = getClass();
		for (int i = 0; i < fields.length(); i++) {
			String field = null; 
			try {
				// If the name can't be read it stays null; the lookup below then throws, and the
				// outer catch logs it and skips this column.
				field = fields.getString(i); 
			} catch (JSONException e) {
			}
			try {
				try {
					Field f = c.getDeclaredField(field);
					if(f==null) continue;
					// The branch order matters: a field typed Object would take this String branch
					// first. A primitive int field is not assignable from Integer, so it falls
					// through to the isPrimitive branch, where Field.set unboxes the JSON value; a
					// Double written into an int field throws and is logged.
					if (f.getType().isAssignableFrom(java.lang.String.class)) {
						Object val = values.get(i);
						f.set(this, val == JSONObject.NULL ? null : val.toString());
					} else if (f.getType().isAssignableFrom(java.lang.Integer.class)) {
						f.set(this, values.getInt(i));
					} else if (f.getType().isAssignableFrom(java.lang.Double.class)) {
						f.set(this, values.getDouble(i));
					} else if (f.getType().isAssignableFrom(DateTime.class)) {
						String date = values.getString(i);
						f.set(this, DateUtil.toCalendar(date));
					} else if (f.getType().isPrimitive()) {
						f.set(this, values.get(i));
					} else {
						Log.e(PM.TAG, "unhandled field type: " + f.getType());
					}
				} catch (NoSuchFieldException e) {
					// JSONObject.NULL becomes Java null, so subclasses never receive the sentinel.
					Object val = values.get(i);
					val = val==JSONObject.NULL ? null : val;
					setProperty(field, val);
				}
			} catch (Exception e) {
				// A bad column is logged and skipped, and the rest of the row is still applied.
				Log.e(PM.TAG, "Error setting " + field + ": " + e.getMessage());
			}
		}
	}
	
	abstract void setProperty(String field, Object newVal);

	/**
	 * Auto-parse paged list of items. Useful for generic list queries.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends BaseModel> List<T> parseJson(JSONObject jo, Class<T> klass) throws JSONException {
		if (jo == null)
			return null;

		// type: stands, items, comments, etc.:
		String type = jo.getString("type");
		JSONArray fields = jo.getJSONArray("fields");
		JSONArray data = jo.getJSONArray("data");
		Log.i(PM.TAG, "populating list of type " + type + " with fields: " + fields);
		List<T> list = new ArrayList<T>();
		// The type check sits inside the loop, so an unknown type with an empty data array returns
		// an empty list rather than null. Example: fields [_id, caption] and data [[a1, Lamp],
		// [b2, null]] with type PMItem give two Items.
		for (int i=0; i<data.length(); i++) {
			BaseModel obj;
			if (type.equals("PMItem"))
				obj = new Item();
			else if (type.equals("PMStand"))
				obj = new Stand();
			else if (type.equals("PMComment"))
				obj = new Comment();
			else if (type.equals("PMNotification"))
				obj = new Notification();
			else if (type.equals("PMMessage"))
				obj = new Message();
			else {
				Log.e(PM.TAG, "Unknown type: " + type);
				return null;
			}
			obj.setProperties(fields, data.getJSONArray(i));
			// The class comes from the type string, not from klass. The cast is unchecked, so a
			// mismatch shows up only where the caller reads the elements.
			list.add((T) obj);
		}
		return list;
	}
	
	
	
}
