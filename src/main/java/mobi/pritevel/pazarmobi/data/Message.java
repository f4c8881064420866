/*
 * Chat message model that can come from a paged JSON list, a database cursor or a Parcel. It
 * renders itself as a speech bubble whose side and background depend on who sent it.
 */
package mobi.pritevel.pazarmobi.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.utils.MyAdapter;

import org.joda.time.DateTime;

public class Message extends BaseModel implements MyAdapter.ListAdapterBindable, Parcelable {

	public String _id;
	public String body;
	public DateTime date;
	public String itemId;
	public String senderId;
	public String senderName;
	public String senderAlias;
	public boolean sentBySelf;

	public Message() {
	}
	
	public Message(String id, String body, DateTime date, boolean sentBySelf) {
		this._id = id;
		this.body = body;
		this.date = date;
		this.sentBySelf = sentBySelf;
	}

	public Message(Cursor cursor) {
		// Column order is fixed: 0 id, 1 body, 2 date in epoch milliseconds, 3 sent-by-self flag,
		// where any positive value counts as true. itemId and the sender fields stay null.
		_id = cursor.getString(0);
		body = cursor.getString(1);
		date = new DateTime(cursor.getLong(2));
		sentBySelf = cursor.getInt(3) > 0;
	}

	@Override
	public void bindToView(int position, View view, ViewGroup parentView, View.OnClickListener listener) {
		AQuery aq = new AQuery(view);
		aq.id(R.id.body).text(body);
		// Own messages get a left margin of 40 and the mine bubble; others get a right margin of
		// 40, so the two sides are indented in opposite directions.
		if (sentBySelf) {
			aq.id(R.id.body).margin(40, 0, 0, 0).background(R.drawable.bubble_mine);
		} else {
			aq.id(R.id.body).margin(0, 0, 40, 0).background(R.drawable.bubble_someone);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order must match the Parcel constructor. date must be set, because its millis are
		// written; itemId and the sender fields are not parcelled.
		out.writeString(_id);
		out.writeString(body);
		out.writeLong(date.getMillis());
		out.writeInt(sentBySelf ? 1 : 0);
	}

	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		public Message createFromParcel(Parcel in) {
			return new Message(in);
		}

		public Message[] newArray(int size) {
			return new Message[size];
		}
	};

	private Message(Parcel in) {
		_id = in.readString();
		body = in.readString();
		date = new DateTime(in.readLong());
		sentBySelf = in.readInt() == 1;
	}

	/**
	 * Columns without a matching field are dropped.
	 */
	@Override
	void setProperty(String field, Object val) {
	}
}
