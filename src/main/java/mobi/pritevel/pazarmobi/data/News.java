/*
 * News entry built from a JSON object, with each property read through ViewUtil.getString, and
 * bound to a list row through AQuery.
 */
package mobi.pritevel.pazarmobi.data;

import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.utils.MyAdapter;
import mobi.pritevel.pazarmobi.utils.ViewUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class News implements MyAdapter.ListAdapterBindable {

	public String id;
	public String title;
	public String body;
	public String image;
	public String url;
	public String nativeUrl;

	public News(JSONObject jo) throws JSONException {
		id = ViewUtil.getString(jo, "id");
		title = ViewUtil.getString(jo, "title");
		body = ViewUtil.getString(jo, "body");
		image = ViewUtil.getString(jo, "image");
		url = ViewUtil.getString(jo, "url");
		nativeUrl = ViewUtil.getString(jo, "nativeUrl");
	}

	@Override
	public void bindToView(int position, View view, ViewGroup parentView, View.OnClickListener listener) {
		AQuery aq = new AQuery(view);
		aq.id(R.id.title).text(title);
		// With an image URL, the picture loads with a fade-in at its own aspect ratio; without
		// one, the view is removed from the layout.
		if (image != null)
			aq.id(R.id.image).image(image, true, true, 0, 0, null, AQuery.FADE_IN, AQuery.RATIO_PRESERVE).visible();
		else
			aq.id(R.id.image).gone();
		aq.id(R.id.body).text(body);
	}

}
