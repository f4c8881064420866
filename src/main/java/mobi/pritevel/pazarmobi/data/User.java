/*
 * Models a user read from JSON in one of two shapes, a keyed object or a positional [id, alias,
 * name] array. Only id, alias and name survive parcelling. `bindToView` fills one of two row
 * layouts, picked by `infoMode`: a profile with dates and block count, or a compact row with
 * credits, frames and picture. Image URLs come from the id and a base that a system property can
 * override.
 */
package mobi.pritevel.pazarmobi.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import java.text.ParseException;
import java.util.List;

import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.utils.DateUtil;
import mobi.pritevel.pazarmobi.utils.Log;
import mobi.pritevel.pazarmobi.utils.MyAdapter;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable, MyAdapter.ListAdapterBindable {
    public String alias;
    public String name;
    /**
     * Private and read through `getId`; it is set only by the constructors and `readJSON`.
     */
    private String id;
    public int credits;
    public int frames;
    public String token;
    public String email;
    public boolean isBlocked;
    public int numBlocks;
    public int numItems;
    public List<Stand> stands;
    // only in user info mode
    public boolean infoMode;
    public DateTime created, lastActivity, lastUpdated;

    public String getImageUrl() {
        return System.getProperty("pazarmobi.storage", "http://storage.example") + "/users/" + id + ".jpg";
    }
    /**
     * Same base and id as `getImageUrl`, with a "_large" suffix.
     */
    public String getLargeImageUrl() {
        return System.getProperty("pazarmobi.storage", "http://storage.example") + "/users/" + id + "_large.jpg";
    }

    public String getId() {
        return id;
    }

    public User(String id) {
        this.id = id;
    }

    public User(String id, String alias, String name) {
        this.id = id;
        this.alias = alias;
        this.name = name;
    }

    public User(JSONObject obj) {
        readJSON(obj);
    }

    /**
     * Positional form. An array with fewer than three entries throws JSONException.
     */
    public User(JSONArray arr) throws JSONException {
        id = arr.getString(0);
        alias = arr.getString(1);
        name = arr.getString(2);
    }

    /**
     * JSONException is caught here and only logged. Fields parsed before the failing key stay set,
     * later ones are skipped, and nothing is thrown. A missing "_id" is logged too, but parsing
     * goes on with id unchanged.
     */
    public void readJSON(JSONObject obj) {
        try {
            if (obj.has("_id")) {
                id = obj.getString("_id");
            } else {
                Log.e(PM.TAG, "user._id not found");
                // only the keys are logged, the object may hold a token
                Log.i(PM.TAG, String.valueOf(obj.names()));
            }
            if (obj.has("name")) {
                name = obj.getString("name");
            }
            if (obj.has("alias")) {
                alias = obj.getString("alias");
            }
            if (obj.has("credits")) {
                credits = obj.getInt("credits");
            }
            if (obj.has("frames")) {
                frames = obj.getInt("frames");
            }
            if (obj.has("token")) {
                token = obj.getString("token");
            }
            if (obj.has("email")) {
                email = obj.getString("email");
            }
            if (obj.has("isBlocked")) {
                isBlocked = obj.getBoolean("isBlocked");
            }
            if (obj.has("numItems")) {
                numItems = obj.getInt("numItems");
            }
            if (obj.has("numBlocks")) {
                numBlocks = obj.getInt("numBlocks");
            }
            // Unlike `Stand`, an unparsable date is replaced by the time of parsing rather than
            // kept.
            if (obj.has("created")) {
                try {
                    created = DateUtil.toCalendar(obj.getString("created"));
                } catch (ParseException e) {
                    created = new DateTime();
                }
            }
            if (obj.has("lastActivity")) {
                try {
                    lastActivity = DateUtil.toCalendar(obj.getString("lastActivity"));
                } catch (ParseException e) {
                    lastActivity = new DateTime();
                }
            }
            if (obj.has("lastUpdated")) {
                try {
                    lastUpdated = DateUtil.toCalendar(obj.getString("lastUpdated"));
                } catch (ParseException e) {
                    lastUpdated = new DateTime();
                }
            }
        } catch (JSONException e) {
            Log.e(PM.TAG, "json error while parsing user: " + e.getLocalizedMessage());
        }
    }
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only id, alias and name are written. Token, counters, dates, stands and `infoMode` are lost.
     * The order must match `User(Parcel)`.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(alias);
        out.writeString(name);
    }


    private User(Parcel in) {
        id = in.readString();
        alias = in.readString();
        name = in.readString();
    }
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * `infoMode` must be set before binding, because it decides which ids are touched. The info
     * layout needs date, last_activity, num_blocks_icon, num_blocks and image. The other layout
     * needs credits, frames and picture.
     */
    public void bindToView(int position, View view, ViewGroup parent, View.OnClickListener onClickListener) {
        AQuery aq = new AQuery(view);

        aq.id(R.id.name).text(name);
        aq.id(R.id.alias).text(alias);

        Context ctx = view.getContext();
        if (infoMode) {
            aq.id(R.id.date).text(ctx.getString(R.string.user_joined,
                    DateUtil.relativeDate(view.getContext(), created)));
            aq.id(R.id.last_activity).text(ctx.getString(R.string.user_last_seen,
                    DateUtil.relativeDate(view.getContext(), lastActivity)));
            if (numBlocks > 0) {
                aq.id(R.id.num_blocks_icon).visible();
                aq.id(R.id.num_blocks).text(ctx.getString(R.string.user_num_blocks, numBlocks));
            } else {
                aq.id(R.id.num_blocks_icon).gone();
                aq.id(R.id.num_blocks).text("");
            }
            // The colour switches only above three blocks, so 3 stays grey and 4 turns red.
            aq.id(R.id.num_blocks).textColor(numBlocks > 3 ? Color.RED : 0xFF757575);
            // the small cached picture is shown while the large one loads
            Bitmap placeholder = aq.getCachedImage(getImageUrl());
            aq.id(R.id.image).image(getLargeImageUrl(), true, true, 0, AQuery.PRESET, placeholder, AQuery.FADE_IN);
        } else {
            aq.id(R.id.credits).text(ctx.getString(R.string.n_credits, credits));
            // With zero frames the text is cleared instead of showing a count.
            aq.id(R.id.frames).text(frames > 0 ? ctx.getString(R.string.n_frames, frames) : "");
            // The two flags are AQuery's memory-cache and file-cache switches, so this picture is
            // cached in memory only.
            aq.id(R.id.picture).image(getImageUrl(), true, false);
        }
    }
}
