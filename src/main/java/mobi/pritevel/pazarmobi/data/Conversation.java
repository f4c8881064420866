/*
 * Conversation list row that is read from a database cursor, bound to a row view through AQuery,
 * and passed around as a Parcelable. The partner is a User built from one cursor column, with name
 * and alias filled in afterwards. The item picture comes from a temporary Item built from itemId.
 */
package mobi.pritevel.pazarmobi.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.utils.DateUtil;
import mobi.pritevel.pazarmobi.utils.MyAdapter;

import org.joda.time.DateTime;

public class Conversation implements MyAdapter.ListAdapterBindable, Parcelable {
	public long id;
	public String itemId;
	public User partner;
	public DateTime lastActivityDate;
	public String lastMessage;
	public int unreadCount;

	public Conversation(Cursor cursor) {
		// Column order is fixed: 0 id, 1 item id, 2 value for the User constructor, 3 name, 4
		// alias, 5 unread count, 6 last activity in epoch milliseconds, 7 last message text.
		this.id = cursor.getLong(0);
		itemId = cursor.getString(1);
		partner = new User(cursor.getString(2));
		partner.name = cursor.getString(3);
		partner.alias = cursor.getString(4);
		unreadCount = cursor.getInt(5);
		lastActivityDate = new DateTime(cursor.getLong(6));
		lastMessage = cursor.getString(7);
	}

	public Conversation(long id, User partner, String itemId) {
		this.id = id;
		this.partner = partner;
		this.itemId = itemId;
	}
	
	@Override
	public void bindToView(int position, View view, ViewGroup parentView, View.OnClickListener listener) {
		AQuery aq = new AQuery(view);
		aq.id(R.id.user_alias).text(partner.alias);
		aq.id(R.id.user_name).text(partner.name);
		aq.id(R.id.date).text(DateUtil.relativeDate(view.getContext(), lastActivityDate));
		aq.id(R.id.body).text(lastMessage);
		aq.id(R.id.user_picture).image(partner.getImageUrl(), true, true);
		// The badge shows only for a positive unread count; zero or less removes it from the
		// layout.
		if (unreadCount > 0)
			aq.id(R.id.badge).text(String.valueOf(unreadCount)).visible();
		else
			aq.id(R.id.badge).gone();
		aq.id(R.id.item_picture).image(new Item(itemId).getImageUrl(), true, true);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Only id, itemId, unreadCount and partner are written, in the order the private Parcel
		// constructor reads them back. lastActivityDate and lastMessage come back null after a
		// round trip.
		out.writeLong(id);
		out.writeString(itemId);
		out.writeInt(unreadCount);
		out.writeParcelable(partner, 0);
	}

	public static final Parcelable.Creator<Conversation> CREATOR = new Parcelable.Creator<Conversation>() {
		public Conversation createFromParcel(Parcel in) {
			return new Conversation(in);
		}

		public Conversation[] newArray(int size) {
			return new Conversation[size];
		}
	};

	private Conversation(Parcel in) {
		id = in.readLong();
		itemId = in.readString();
		unreadCount = in.readInt();
		partner = in.readParcelable(User.class.getClassLoader());
	}
}
