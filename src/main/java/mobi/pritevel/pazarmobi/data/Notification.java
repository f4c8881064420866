/*
 * Notification model loaded from a database cursor, or by BaseModel.parseJson for the
 * PMNotification type. It is bound to a list row showing its relative date, body, picture and a
 * type icon.
 */
package mobi.pritevel.pazarmobi.data;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.utils.DateUtil;
import mobi.pritevel.pazarmobi.utils.MyAdapter;

import org.joda.time.DateTime;

public class Notification extends BaseModel implements MyAdapter.ListAdapterBindable {

	public String _id;
	public String body;
	public DateTime date;
	public String image;
	public String url;
	public String type;

	public Notification() {
	}
	
	public Notification(String id) {
		this._id = id;
	}
	
	public Notification(Cursor cursor) {
		// Column order: 0 id, 1 body, 2 date in epoch milliseconds, 3 image URL, 4 link URL, 5
		// type.
		_id = cursor.getString(0);
		body = cursor.getString(1);
		date = new DateTime(cursor.getLong(2));
		image = cursor.getString(3);
		url = cursor.getString(4);
		type = cursor.getString(5);
	}

	@Override
	public void bindToView(int position, View view, ViewGroup parentView, View.OnClickListener listener) {
		AQuery aq = new AQuery(view);
		aq.id(R.id.title).text(DateUtil.relativeDate(view.getContext(), date));
		aq.id(R.id.body).text(body);
		// A missing image is made invisible and keeps its space, while a missing or unknown type
		// removes the icon entirely.
		if (image != null)
			aq.id(R.id.image).image(image, true, true).visible();
		else
			aq.id(R.id.image).invisible();
		// Only like, comment, warning and flag have icons, and the match is exact and
		// case-sensitive.
		if (type == null)
			aq.id(R.id.icon).gone();
		else if (type.equals("like"))
			aq.id(R.id.icon).image(R.drawable.mini_icon_like).visible();
		else if (type.equals("comment"))
			aq.id(R.id.icon).image(R.drawable.mini_icon_comment).visible();
		else if (type.equals("warning"))
			aq.id(R.id.icon).image(R.drawable.mini_icon_warning).visible();
		else if (type.equals("flag"))
			aq.id(R.id.icon).image(R.drawable.mini_icon_flag).visible();
		else
			aq.id(R.id.icon).gone();
	}

	/**
	 * Names without a matching field are ignored.
	 */
	@Override
	void setProperty(String field, Object newVal) {
	}
}
