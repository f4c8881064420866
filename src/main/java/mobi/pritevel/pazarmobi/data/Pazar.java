/*
 * Category tree parsed recursively from nested JSON, with every node also registered by id in the
 * static allPazars map.
 */
package mobi.pritevel.pazarmobi.data;

import android.util.SparseArray;

import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.utils.Log;
import mobi.pritevel.pazarmobi.utils.ViewUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pazar {
	public static SparseArray<Pazar> allPazars;
	public int id;
	String name;
	String nameLower;
	public Pazar parent;
	public Pazar[] children;

	public String getName() {
		return name;
	}

	public Pazar(int _id, String _name) {
		id = _id;
		name = _name;
		nameLower = ViewUtil.toLower(name);
	}

	public String getNameLower() {
		return nameLower;
	}

	public String getMap() {
		// Names are joined with > from just below the root down to this node: for root id 0 > A >
		// B, B gives A>B, and the root itself gives an empty string.
		return parent != null ? parent.id == 0 ? getName() : parent.getMap() + ">" + getName() : "";
	}

	public Pazar(JSONObject obj, Pazar _parent) {
		try {
			// Building a root resets the map, so parsing must start at the root; a child built
			// before any root finds allPazars null.
			if (_parent == null)
				allPazars = new SparseArray<Pazar>();
			parent = _parent;
			id = obj.getInt("_id");
			name = obj.getString("name");
			nameLower = ViewUtil.toLower(name);
			// Each node registers before its children, so the map fills in depth-first order.
			allPazars.append(id, this);
			if (obj.has("children")) {
				JSONArray ar = obj.getJSONArray("children");
				children = new Pazar[ar.length()];
				for (int i = 0; i < ar.length(); i++) {
					children[i] = new Pazar(ar.getJSONObject(i), this);
				}
			}
		} catch (JSONException e) {
			Log.e(PM.TAG, "Error parsing pazar: " + e.getMessage());
		}
	}
}
