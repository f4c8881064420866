/*
 * Holds one stand's data, fills it from a server JSON object, and turns it back into request
 * parameters, a Parcel, or a list row. `loadJSON` is the main way in: it overwrites only the
 * fields whose keys are present. `getParams` and `writeToParcel` read those same public fields
 * back out. A missing position is carried as null in memory and as a 0,0 pair in a Parcel, and
 * both readers turn 0 back into null. `bindToView` draws the row from whatever is loaded, so any
 * field may still be null or at its default.
 */
package mobi.pritevel.pazarmobi.data;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.utils.DateUtil;
import mobi.pritevel.pazarmobi.utils.MyAdapter;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stand extends BaseModel implements Parcelable, MyAdapter.ListAdapterBindable {

    /**
     * `loadJSON` maps the integer "status" onto the ordinal, so the order of these constants must
     * match the server's numbers: 0 is Trial, 1 is Expired, 2 is Activated.
     */
    public static enum StandStatus {
        Trial, Expired, Activated
    }

    public String _id;
    public String alias;
    public String name;
    public String about;
    public String landPhone;
    public String gsmPhone;
    public boolean showPosition;

    public String getImageUrl() {
        return System.getProperty("pazarmobi.storage", "http://storage.example") + "/stands/" + _id + ".jpg";
    }
    public LatLng position;
    /**
     * A value of -1 means the distance is unknown; `bindToView` shows an empty distance for any
     * negative value.
     */
    public double distance = -1;
    public StandStatus status = StandStatus.Activated;
    public int numFollowers;
    public List<Item> items;
    public String message;
    public DateTime lastUpdated;
    public DateTime created;
    public int type;

    public Stand() {
        _id = null;
    }

    public Stand(String id) {
        _id = id;
    }

    @Override
    void setProperty(String key, Object val) {
    }

    public Stand(JSONObject obj) throws JSONException {
        loadJSON(obj);
    }

    /**
     * A key that is absent leaves its field as it was, so calling this again on an existing stand
     * updates it in part. Position is the exception: it is set to null when its key is missing.
     * The server key "mobilePhone" lands in `gsmPhone`.
     */
    public void loadJSON(JSONObject obj) throws JSONException {
        if (obj.has("_id")) {
            this._id = obj.getString("_id");
        }
        if (obj.has("name")) {
            this.name = obj.getString("name");
        }
        if (obj.has("alias")) {
            this.alias = obj.getString("alias");
        }
        if (obj.has("distance")) {
            this.distance = obj.getDouble("distance");
        }
        if (obj.has("mobilePhone")) {
            this.gsmPhone = obj.getString("mobilePhone");
        }
        if (obj.has("landPhone")) {
            this.landPhone = obj.getString("landPhone");
        }
        if (obj.has("about")) {
            this.about = obj.getString("about");
        }
        if (obj.has("showPosition")) {
            this.showPosition = obj.getBoolean("showPosition");
        }

        if (obj.has("numFollowers")) {
            this.numFollowers = obj.getInt("numFollowers");
        }
        if (obj.has("status")) {
            // An integer outside 0..2 throws ArrayIndexOutOfBoundsException, which is not a
            // JSONException.
            this.status = StandStatus.values()[obj.getInt("status")];
        }
        if (obj.has("message")) {
            this.message = obj.getString("message");
        }
        if (obj.has("position")) {
            // The array holds longitude first, so [23.3, 42.7] becomes LatLng(42.7, 23.3). If
            // either value is exactly 0, the previous position is kept.
            JSONArray pos = obj.getJSONArray("position");
            double lat = pos.getDouble(1);
            double lon = pos.getDouble(0);
            if (lat != 0 && lon != 0) {
                this.position = new LatLng(pos.getDouble(1), pos.getDouble(0));
            }
        } else {
            this.position = null;
        }
        // Holds plain strings passed to `Item(String)`.
        if (obj.has("latestItems")) {
            JSONArray latestItemsArray = obj.getJSONArray("latestItems");
            items = new ArrayList<Item>(latestItemsArray.length());
            for (int i = 0; i < latestItemsArray.length(); i++) {
                items.add(new Item(latestItemsArray.getString(i)));
            }
        }
        // Handled after "latestItems", so when both keys are present this full list replaces the
        // latest-items list.
        if (obj.has("items")) {
            JSONArray itemsArray = obj.getJSONArray("items");
            items = new ArrayList<Item>(itemsArray.length());
            for (int i = 0; i < itemsArray.length(); i++) {
                items.add(new Item(itemsArray.getJSONObject(i)));
            }
        }
        // If parsing fails, the previous value is kept, which is null on a new stand.
        if (obj.has("lastUpdated")) {
            try {
                this.lastUpdated = DateUtil.toCalendar(obj.getString("lastUpdated"));
            } catch (ParseException e) {

                //JODA fails. ignore error
            }
        }
        if (obj.has("created")) {
            try {
                this.created = DateUtil.toCalendar(obj.getString("created"));
            } catch (ParseException e) {
                //JODA fails. ignore error
            }
        }
    }
    /**
     * Keys follow the request form rather than the JSON, so the phone goes out as "gsmPhone". Null
     * fields are put in as null values. The position is sent longitude first, e.g. "23.3,42.7",
     * and is left out when null.
     */
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("alias", alias);
        params.put("name", name);
        params.put("gsmPhone", gsmPhone);
        params.put("landPhone", landPhone);
        params.put("about", about);
        params.put("showPosition", showPosition ? 1 : 0);
        if (position != null) {
            params.put("position", "" + position.longitude + "," + position.latitude);
        }

        return params;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the identity, text, contact and position fields are written. After unparcelling,
     * distance and status return to their field defaults, and items, message and dates come back
     * null.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(_id);
        out.writeString(alias);
        out.writeString(name);
        out.writeString(about);
        out.writeString(landPhone);
        out.writeString(gsmPhone);
        out.writeInt(showPosition? 1 : 0);
        // a missing position is written as 0,0
        LatLng parcelPosition = position;
        if (parcelPosition == null) {
            parcelPosition = new LatLng(0.0,0.0);
        }
        out.writeDouble(parcelPosition.latitude);
        out.writeDouble(parcelPosition.longitude);
    }


    private Stand(Parcel in) {
        _id = in.readString();
        alias = in.readString();
        name = in.readString();
        about = in.readString();
        landPhone = in.readString();
        gsmPhone = in.readString();
        showPosition = (in.readInt() == 1);
        double lat = in.readDouble();
        double lon =in.readDouble();
        // Mirrors the write side: a 0,0 pair, or any exact 0, reads back as a null position.
        if (lat != 0 && lon != 0) {
            position = new LatLng(lat, lon);
        }
    }
    public static final Parcelable.Creator<Stand> CREATOR = new Parcelable.Creator<Stand>() {
        public Stand createFromParcel(Parcel in) {
            return new Stand(in);
        }

        public Stand[] newArray(int size) {
            return new Stand[size];
        }
    };

    /**
     * The view must contain image, title, subtitle, distance and activate ids.
     */
    public void bindToView(int position, View view, ViewGroup parent, View.OnClickListener onClickListener) {

        AQuery aq = new AQuery(view);

        Picasso.with(view.getContext())
                .load(getImageUrl())
                .into((ImageView)view.findViewById(R.id.image));

        aq.id(R.id.title).text(name);
        // A non-empty message fills the subtitle, coloured by status. Otherwise the subtitle shows
        // the alias as a link in grey.
        if (message != null && message.length()> 0) {
            TextView tv = aq.id(R.id.subtitle).getTextView();
            tv.setText(message);
            if (status == StandStatus.Expired) {
                tv.setTextColor(0xFFFF6600);
            } else if (status == StandStatus.Trial) {
                tv.setTextColor(Color.RED);

            } else {
                tv.setTextColor(Color.LTGRAY);

            }
        } else {
            aq.id(R.id.subtitle).text("shop.example/"+alias).textColor(0xFF757575);
        }
        if (distance >= 0) {
            // Rounded to whole kilometres, so 2.6 shows as "3 km".
            aq.id(R.id.distance).text(Math.round(distance) + " km");
        } else {
            aq.id(R.id.distance).text("");
        }

        if (status != StandStatus.Activated) {
            // The tag carries `_id` so one shared click listener can tell which stand's button was
            // pressed.
            aq.id(R.id.activate).visible().clicked(onClickListener).tag(_id);
        } else {
            aq.id(R.id.activate).gone();
        }
    }
}
