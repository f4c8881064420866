// Stand-in for the maker's API server: the in-memory data (seeded from seed.json) and the calls of
// shared/API.md, answered in the shapes the app's parsing code reads (BaseModel.parseJson paged
// lists, Item.readJSON, Stand.loadJSON, User.readJSON, Pazar, CommunicationManager's /me/check).
// ApiServer calls handle() for each request, one at a time.
package apistub;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.vending.billing.PlayBilling;

import apistub.ApiServer.ApiError;
import apistub.ApiServer.Req;

class Store {
	/** Radius choices r=0, 1, 2 in km, as the app labels them (strings radius_0..2). */
	static final double[] RADIUS_KM = { 5, 50, 500 };
	static final int NEW_USER_FRAMES = 3;
	static final int POST_COST = 1, REFRESH_COST = 1, BIGFRAME_COST = 2;

	static class User {
		String id, name, alias, email;
		int credits, frames;
		double[] latLon;
		long created, lastActivity, lastUpdated;
		Set<String> blockedBy = new HashSet<String>();
	}

	static class Stand {
		String id, ownerId, name, alias, mobilePhone, landPhone, about;
		boolean showPosition;
		int status;
		double[] latLon;
		long created, lastUpdated;
		Set<String> followers = new HashSet<String>();
	}

	static class Comment {
		int id;
		String userId, body;
		long date;
	}

	static class Item {
		String id, ownerId, standId, caption;
		Double price;
		int pazarId, numImages, numViews, frameType;
		boolean allowComments;
		double[] latLon;
		long created, sortTime;
		Set<String> likes = new HashSet<String>();
		List<Comment> comments = new ArrayList<Comment>();
		List<Integer> flags = new ArrayList<Integer>();
	}

	static class Message {
		String id, toId, fromId, itemId, body;
		long date;
		boolean delivered;
	}

	static class Notice {
		String id, toId, body, image, url, type;
		long date;
		boolean delivered;
	}

	private JSONObject mPazars;
	private JSONArray mFlags, mNews;
	private JSONObject mProducts;
	/** Each market id with the ids of itself and all markets below it. */
	private Map<Integer, Set<Integer>> mSubPazars = new HashMap<Integer, Set<Integer>>();
	private Map<String, User> mUsers = new LinkedHashMap<String, User>();
	/** "facebook:<token>" or "google:<token>" to user id. */
	private Map<String, String> mSignIns = new HashMap<String, String>();
	/** Session token from /auth to user id. */
	private Map<String, String> mSessions = new HashMap<String, String>();
	private List<Stand> mStands = new ArrayList<Stand>();
	private List<Item> mItems = new ArrayList<Item>();
	private List<Message> mMessages = new ArrayList<Message>();
	private List<Notice> mNotices = new ArrayList<Notice>();
	/** Pictures by the path the app builds for them: "/items/<id>.jpg", "/items/<id>/<i>.jpg", "/stands/<id>.jpg", "/users/<id>.jpg", "/users/<id>_large.jpg". */
	private Map<String, byte[]> mPictures = new HashMap<String, byte[]>();
	private int mNextId = 100;

	/** Seeded users, stands and items take the placeholder pictures in turn. */
	Store(String seedText, List<byte[]> placeholders) throws JSONException {
		JSONObject seed = new JSONObject(seedText);
		long now = System.currentTimeMillis();
		mPazars = seed.getJSONObject("pazars");
		addSubPazars(mPazars);
		mFlags = seed.getJSONArray("flags");
		mNews = seed.getJSONArray("news");
		mProducts = seed.getJSONObject("products");

		JSONArray users = seed.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject ju = users.getJSONObject(i);
			User u = new User();
			u.id = ju.getString("_id");
			u.name = ju.getString("name");
			u.alias = ju.getString("alias");
			u.email = ju.optString("email", null);
			u.credits = ju.optInt("credits");
			u.frames = ju.optInt("frames");
			u.latLon = latLon(ju.optJSONArray("position"));
			u.created = u.lastUpdated = now - ju.optLong("ageDays") * 86400000L;
			u.lastActivity = now - 3600000L;
			JSONArray signIn = ju.optJSONArray("signIn");
			for (int j = 0; signIn != null && j < signIn.length(); j++)
				mSignIns.put(signIn.getString(j), u.id);
			JSONArray blockedBy = ju.optJSONArray("blockedBy");
			for (int j = 0; blockedBy != null && j < blockedBy.length(); j++)
				u.blockedBy.add(blockedBy.getString(j));
			mUsers.put(u.id, u);
			byte[] pic = placeholders.get(i % placeholders.size());
			mPictures.put("/users/" + u.id + ".jpg", pic);
			mPictures.put("/users/" + u.id + "_large.jpg", pic);
		}

		JSONArray stands = seed.getJSONArray("stands");
		for (int i = 0; i < stands.length(); i++) {
			JSONObject js = stands.getJSONObject(i);
			Stand s = new Stand();
			s.id = js.getString("_id");
			s.ownerId = js.getString("owner");
			s.name = js.getString("name");
			s.alias = js.getString("alias");
			s.mobilePhone = js.optString("mobilePhone", null);
			s.landPhone = js.optString("landPhone", null);
			s.about = js.optString("about", null);
			s.showPosition = js.optBoolean("showPosition");
			s.status = js.optInt("status");
			s.latLon = latLon(js.optJSONArray("position"));
			s.created = s.lastUpdated = now - js.optLong("ageDays") * 86400000L;
			JSONArray followers = js.optJSONArray("followers");
			for (int j = 0; followers != null && j < followers.length(); j++)
				s.followers.add(followers.getString(j));
			mStands.add(s);
			mPictures.put("/stands/" + s.id + ".jpg", placeholders.get((i + 1) % placeholders.size()));
		}

		JSONArray items = seed.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject ji = items.getJSONObject(i);
			Item it = new Item();
			it.id = ji.getString("_id");
			it.ownerId = ji.getString("owner");
			it.standId = ji.optString("stand", null);
			it.pazarId = ji.optInt("pazarId");
			it.caption = ji.getString("caption");
			it.price = ji.has("price") ? Double.valueOf(ji.getDouble("price")) : null;
			it.numImages = ji.optInt("numImages");
			it.numViews = ji.optInt("numViews");
			it.frameType = ji.optInt("frameType");
			it.allowComments = ji.optBoolean("allowComments");
			it.created = it.sortTime = now - ji.optLong("ageHours") * 3600000L;
			it.latLon = latLon(ji.optJSONArray("position"));
			if (it.latLon == null)
				it.latLon = it.standId != null ? stand(it.standId).latLon : mUsers.get(it.ownerId).latLon;
			JSONArray likes = ji.optJSONArray("likes");
			for (int j = 0; likes != null && j < likes.length(); j++)
				it.likes.add(likes.getString(j));
			JSONArray comments = ji.optJSONArray("comments");
			for (int j = 0; comments != null && j < comments.length(); j++) {
				JSONObject jc = comments.getJSONObject(j);
				Comment c = new Comment();
				c.id = mNextId++;
				c.userId = jc.getString("user");
				c.body = jc.getString("body");
				c.date = now - jc.optLong("ageHours") * 3600000L;
				it.comments.add(c);
			}
			mItems.add(it);
			byte[] pic = placeholders.get((i + 2) % placeholders.size());
			mPictures.put("/items/" + it.id + ".jpg", pic);
			for (int j = 0; j < it.numImages; j++)
				mPictures.put("/items/" + it.id + "/" + j + ".jpg", pic);
		}
	}

	private Set<Integer> addSubPazars(JSONObject p) throws JSONException {
		Set<Integer> ids = new HashSet<Integer>();
		ids.add(p.getInt("_id"));
		JSONArray children = p.optJSONArray("children");
		for (int i = 0; children != null && i < children.length(); i++)
			ids.addAll(addSubPazars(children.getJSONObject(i)));
		mSubPazars.put(p.getInt("_id"), ids);
		return ids;
	}

	/** [lon, lat] to {lat, lon}; null for none. */
	private static double[] latLon(JSONArray lonLat) throws JSONException {
		return lonLat == null ? null : new double[] { lonLat.getDouble(1), lonLat.getDouble(0) };
	}

	// ---- the calls ----

	Object handle(Req r) throws JSONException {
		User me = r.token == null ? null : mUsers.get(mSessions.get(r.token));
		if (me != null) {
			me.lastActivity = System.currentTimeMillis();
			if (r.latLon != null)
				me.latLon = r.latLon;
		}
		String[] p = r.path;
		String m = r.method;
		int n = p.length;
		String root = n > 0 ? p[0] : "";

		if (m.equals("GET") && n == 1 && root.equals("pazars"))
			return mPazars;
		if (m.equals("GET") && n == 1 && root.equals("flags"))
			return mFlags;
		if (m.equals("GET") && n == 1 && root.equals("ac"))
			return autocomplete(r.param("q"));
		if (m.equals("POST") && n == 1 && root.equals("auth"))
			return auth(r);
		if (m.equals("GET") && n == 1 && root.equals("products"))
			return products(r.param("for"));
		if (m.equals("POST") && n == 1 && root.equals("purchases"))
			return purchase(r, need(me));

		if (root.equals("items")) {
			if (m.equals("GET") && n == 1)
				return listItems(r);
			if (m.equals("POST") && n == 1)
				return postItem(r, need(me));
			if (n == 2 && m.equals("GET")) {
				Item it = item(p[1]);
				if ("1".equals(r.param("hit")))
					it.numViews++;
				return obj("item", itemJson(it, r));
			}
			if (n == 2 && m.equals("POST"))
				return updateItem(item(p[1]), r, need(me));
			if (n == 3 && m.equals("DELETE")) {
				Item it = own(item(p[1]), need(me));
				// the reasons are numbered from 1, as the app's four delete reasons
				if (toInt(p[2], 0) < 1 || toInt(p[2], 0) > 4)
					throw new ApiError(400, "BAD_REQUEST");
				mItems.remove(it);
				dropPictures("/items/" + it.id);
				return new JSONObject();
			}
			if (n == 3 && m.equals("POST"))
				return itemAction(item(p[1]), p[2], r, need(me));
			if (n == 4 && m.equals("DELETE") && p[2].equals("comments"))
				return deleteComment(item(p[1]), p[3], need(me));
		}

		if (root.equals("stands")) {
			if (m.equals("GET") && n == 1) {
				List<Stand> all = new ArrayList<Stand>(mStands);
				sortStands(all, r);
				return obj("stands", pagedStands(all, r));
			}
			if (m.equals("POST") && n == 1)
				return saveStand(null, r, need(me));
			if (n == 2 && m.equals("GET")) {
				Stand s = stand(p[1]);
				boolean meForm = r.params.containsKey("me");
				if (meForm && (me == null || !me.id.equals(s.ownerId)))
					throw new ApiError(403, "FORBIDDEN");
				JSONObject js = standJson(s, r, meForm);
				JSONArray latest = new JSONArray();
				for (Item it : sortedItems(s))
					latest.put(it.id);
				js.put("latestItems", latest);
				return obj("stand", js);
			}
			if (n == 2 && m.equals("POST"))
				return saveStand(stand(p[1]), r, need(me));
			if (n == 2 && m.equals("DELETE")) {
				Stand s = stand(p[1]);
				ownStand(s, need(me));
				mStands.remove(s);
				dropPictures("/stands/" + s.id);
				for (Item it : mItems)
					if (s.id.equals(it.standId))
						it.standId = null;
				return new JSONObject();
			}
			if (n == 3 && m.equals("POST") && (p[2].equals("like") || p[2].equals("unlike"))) {
				Stand s = stand(p[1]);
				User u = need(me);
				if (p[2].equals("like"))
					s.followers.add(u.id);
				else
					s.followers.remove(u.id);
				return obj("numFollowers", s.followers.size());
			}
		}

		if (root.equals("me")) {
			User u = need(me);
			if (n == 1 && m.equals("GET")) {
				JSONObject jo = obj("user", userJson(u, u, true));
				if (mNews.length() > 0)
					jo.put("news", mNews);
				return jo;
			}
			if (n == 1 && m.equals("POST"))
				return updateMe(u, r);
			if (n == 2 && m.equals("GET") && p[1].equals("check"))
				return check(u, r);
			if (n == 2 && m.equals("GET") && p[1].equals("items"))
				return myItems(u, r);
			if (n == 2 && m.equals("GET") && p[1].equals("follows")) {
				List<Stand> followed = new ArrayList<Stand>();
				for (Stand s : mStands)
					if (s.followers.contains(u.id))
						followed.add(s);
				sortStands(followed, r);
				return obj("stands", pagedStands(followed, r));
			}
		}

		if (root.equals("users") && n >= 2) {
			User u = mUsers.get(p[1]);
			if (u == null)
				throw new ApiError(404, "NOT_FOUND");
			if (n == 2 && m.equals("GET")) {
				JSONObject jo = obj("user", userJson(u, me, false));
				jo.put("items", pagedItems(itemsOf(u), r));
				return jo;
			}
			if (n == 3 && m.equals("POST") && (p[2].equals("block") || p[2].equals("unblock"))) {
				User blocker = need(me);
				if (blocker == u)
					throw new ApiError(403, "FORBIDDEN");
				if (p[2].equals("block"))
					u.blockedBy.add(blocker.id);
				else
					u.blockedBy.remove(blocker.id);
				return obj("user", userJson(u, blocker, false));
			}
			if (n == 3 && m.equals("POST") && p[2].equals("message"))
				return message(u, r, need(me));
		}
		throw new ApiError(404, "NOT_FOUND");
	}

	private JSONObject auth(Req r) throws JSONException {
		String key;
		if (notEmpty(r.param("facebookAccessToken")))
			key = "facebook:" + r.param("facebookAccessToken");
		else if (notEmpty(r.param("googleAccessToken")))
			key = "google:" + r.param("googleAccessToken");
		else
			throw new ApiError(400, "INVALID_TOKEN");
		User u = mUsers.get(mSignIns.get(key));
		if (u == null) {
			u = new User();
			int n = mNextId++;
			u.id = "u" + n;
			u.name = "Kullanıcı " + n;
			u.alias = "kullanici" + n;
			u.frames = NEW_USER_FRAMES;
			u.latLon = r.latLon;
			u.created = u.lastUpdated = u.lastActivity = System.currentTimeMillis();
			mUsers.put(u.id, u);
			mSignIns.put(key, u.id);
		}
		String token = UUID.randomUUID().toString();
		mSessions.put(token, u.id);
		JSONObject ju = userJson(u, u, true);
		ju.put("token", token);
		return obj("user", ju);
	}

	private JSONArray autocomplete(String q) {
		String fq = fold(q == null ? "" : q);
		Set<String> words = new TreeSet<String>();
		if (fq.length() > 0)
			for (Item it : mItems)
				for (String w : it.caption.toLowerCase(new Locale("tr")).split("[^\\p{L}\\p{N}]+"))
					if (w.length() > 0 && fold(w).startsWith(fq))
						words.add(w);
		return new JSONArray(words);
	}

	private JSONObject listItems(Req r) throws JSONException {
		List<Item> found = new ArrayList<Item>();
		if (r.param("s") != null) {
			Stand s = stand(r.param("s"));
			found = sortedItems(s);
		} else {
			int pazarId = toInt(r.param("p"), 0);
			Set<Integer> pazars = mSubPazars.get(pazarId);
			if (pazars == null)
				throw new ApiError(404, "NOT_FOUND");
			String[] words = fold(r.param("q") == null ? "" : r.param("q")).trim().split("\\s+");
			int ri = toInt(r.param("r"), 2);
			double radius = RADIUS_KM[Math.max(0, Math.min(RADIUS_KM.length - 1, ri))];
			for (Item it : mItems) {
				if (pazarId != 0 && !pazars.contains(it.pazarId))
					continue;
				String caption = fold(it.caption);
				boolean match = true;
				for (String w : words)
					if (!caption.contains(w))
						match = false;
				if (!match)
					continue;
				if (r.latLon != null && (it.latLon == null || km(r.latLon, it.latLon) > radius))
					continue;
				found.add(it);
			}
			sortItems(found);
		}
		return obj("items", pagedItems(found, r));
	}

	private JSONObject postItem(Req r, User u) throws JSONException {
		Stand s = notEmpty(r.param("standId")) ? ownStand(stand(r.param("standId")), u) : null;
		if (u.frames < POST_COST)
			throw new ApiError(402, "NOT_ENOUGH_FRAMES");
		u.frames -= POST_COST;
		Item it = new Item();
		it.id = "i" + mNextId++;
		it.ownerId = u.id;
		it.standId = s == null ? null : s.id;
		it.caption = r.param("caption") == null ? "" : r.param("caption");
		it.price = price(r.param("price"));
		it.pazarId = toInt(r.param("pazarId"), 0);
		it.allowComments = bool(r.param("allowComments"));
		for (int i = 0; i < 4; i++)
			if (r.files.containsKey("image" + i))
				mPictures.put("/items/" + it.id + "/" + it.numImages++ + ".jpg", r.files.get("image" + i));
		// the tile shows the first picture
		if (it.numImages > 0)
			mPictures.put("/items/" + it.id + ".jpg", mPictures.get("/items/" + it.id + "/0.jpg"));
		it.latLon = s != null && s.latLon != null ? s.latLon : r.latLon != null ? r.latLon : u.latLon;
		it.created = it.sortTime = System.currentTimeMillis();
		mItems.add(it);
		return obj("item", itemJson(it, r));
	}

	private JSONObject updateItem(Item it, Req r, User u) throws JSONException {
		own(it, u);
		if (r.param("standId") != null)
			it.standId = notEmpty(r.param("standId")) ? ownStand(stand(r.param("standId")), u).id : null;
		if (r.param("caption") != null)
			it.caption = r.param("caption");
		if (r.param("price") != null)
			it.price = price(r.param("price"));
		if (r.param("pazarId") != null)
			it.pazarId = toInt(r.param("pazarId"), it.pazarId);
		if (r.param("allowComments") != null)
			it.allowComments = bool(r.param("allowComments"));
		return obj("item", itemJson(it, r));
	}

	private JSONObject itemAction(Item it, String action, Req r, User u) throws JSONException {
		if (action.equals("comments")) {
			if (!it.allowComments)
				throw new ApiError(403, "COMMENTS_DISABLED");
			if (!notEmpty(r.param("body")))
				throw new ApiError(400, "BAD_REQUEST");
			Comment c = new Comment();
			c.id = mNextId++;
			c.userId = u.id;
			c.body = r.param("body");
			c.date = System.currentTimeMillis();
			it.comments.add(c);
			notice(it.ownerId, u, u.name + " ürününüze yorum yaptı: " + c.body, "/items/" + it.id, "comment");
			return obj("_id", c.id);
		}
		if (action.equals("like")) {
			if (it.likes.add(u.id))
				notice(it.ownerId, u, u.name + " ürününüzü beğendi: " + it.caption, "/items/" + it.id, "like");
			return obj("numLikes", it.likes.size());
		}
		if (action.equals("unlike")) {
			it.likes.remove(u.id);
			return obj("numLikes", it.likes.size());
		}
		if (action.equals("flag")) {
			int reason = toInt(r.param("reason"), 0);
			it.flags.add(reason);
			notice(it.ownerId, null, "Ürününüz şikayet edildi (" + flagTitle(reason) + "): " + it.caption, "/items/" + it.id, "flag");
			return new JSONObject();
		}
		if (action.equals("refresh") || action.equals("bigframe")) {
			own(it, u);
			boolean refresh = action.equals("refresh");
			if (refresh || it.frameType == 0) {
				int cost = refresh ? REFRESH_COST : BIGFRAME_COST;
				if (u.frames < cost)
					throw new ApiError(402, "NOT_ENOUGH_FRAMES");
				u.frames -= cost;
				if (refresh)
					it.sortTime = System.currentTimeMillis();
				else
					it.frameType = 1;
			}
			JSONObject jo = obj("item", itemJson(it, r));
			jo.put("user", userJson(u, u, true));
			return jo;
		}
		throw new ApiError(404, "NOT_FOUND");
	}

	private JSONObject deleteComment(Item it, String cid, User u) {
		for (Comment c : it.comments) {
			if (String.valueOf(c.id).equals(cid)) {
				if (!u.id.equals(it.ownerId) && !u.id.equals(c.userId))
					throw new ApiError(403, "FORBIDDEN");
				it.comments.remove(c);
				return new JSONObject();
			}
		}
		throw new ApiError(404, "NOT_FOUND");
	}

	private JSONObject saveStand(Stand s, Req r, User u) throws JSONException {
		boolean isNew = s == null;
		if (isNew) {
			if (!notEmpty(r.param("name")) || !notEmpty(r.param("alias")))
				throw new ApiError(400, "BAD_REQUEST");
			s = new Stand();
			s.id = "s" + mNextId++;
			s.ownerId = u.id;
			s.status = 0;
			s.latLon = u.latLon;
			s.created = System.currentTimeMillis();
		} else {
			ownStand(s, u);
		}
		String alias = r.param("alias");
		if (notEmpty(alias))
			for (Stand o : mStands)
				if (o != s && (alias.equalsIgnoreCase(o.alias) || alias.equals(o.id)))
					throw new ApiError(409, "ALIAS_TAKEN");
		if (notEmpty(alias))
			s.alias = alias;
		if (notEmpty(r.param("name")))
			s.name = r.param("name");
		if (r.param("gsmPhone") != null)
			s.mobilePhone = r.param("gsmPhone");
		if (r.param("landPhone") != null)
			s.landPhone = r.param("landPhone");
		if (r.param("about") != null)
			s.about = r.param("about");
		if (r.param("showPosition") != null)
			s.showPosition = bool(r.param("showPosition"));
		if (notEmpty(r.param("position"))) {
			String[] ll = r.param("position").split(",");
			try {
				s.latLon = new double[] { Double.parseDouble(ll[1].trim()), Double.parseDouble(ll[0].trim()) };
			} catch (RuntimeException e) {
				throw new ApiError(400, "BAD_REQUEST");
			}
		}
		s.lastUpdated = System.currentTimeMillis();
		if (r.files.containsKey("img"))
			mPictures.put("/stands/" + s.id + ".jpg", r.files.get("img"));
		if (isNew)
			mStands.add(s);
		return obj("stand", standJson(s, r, true));
	}

	private JSONObject updateMe(User u, Req r) throws JSONException {
		if (notEmpty(r.param("alias"))) {
			for (User o : mUsers.values())
				if (o != u && r.param("alias").equalsIgnoreCase(o.alias))
					throw new ApiError(409, "ALIAS_TAKEN");
			u.alias = r.param("alias");
		}
		if (notEmpty(r.param("name")))
			u.name = r.param("name");
		if (r.param("email") != null)
			u.email = r.param("email");
		if (r.files.containsKey("img")) {
			mPictures.put("/users/" + u.id + ".jpg", r.files.get("img"));
			mPictures.put("/users/" + u.id + "_large.jpg", r.files.get("img"));
		}
		u.lastUpdated = System.currentTimeMillis();
		return obj("user", userJson(u, u, true));
	}

	private JSONObject check(User u, Req r) throws JSONException {
		JSONArray messages = new JSONArray();
		for (Message msg : mMessages) {
			if (msg.delivered || !msg.toId.equals(u.id))
				continue;
			msg.delivered = true;
			User from = mUsers.get(msg.fromId);
			messages.put(row(msg.id, msg.body, date(msg.date), msg.itemId, from.id, from.name, from.alias));
		}
		JSONArray notices = new JSONArray();
		for (Notice ntf : mNotices) {
			if (ntf.delivered || !ntf.toId.equals(u.id))
				continue;
			ntf.delivered = true;
			notices.put(row(ntf.id, ntf.body, date(ntf.date), ntf.image, ntf.url, ntf.type));
		}
		JSONObject jo = obj("messages", paged("PMMessage", messages, "_id", "body", "date", "itemId", "senderId", "senderName", "senderAlias"));
		jo.put("notifications", paged("PMNotification", notices, "_id", "body", "date", "image", "url", "type"));
		jo.put("user", userJson(u, u, true));
		// The user's stands and items too, as /me/items: MyItemsFragment takes them from "items".
		JSONObject mine = myItems(u, r);
		jo.put("stands", mine.get("stands"));
		jo.put("items", mine.get("items"));
		return jo;
	}

	private JSONObject myItems(User u, Req r) throws JSONException {
		JSONArray stands = new JSONArray();
		for (Stand s : mStands)
			if (s.ownerId.equals(u.id))
				stands.put(standJson(s, r, true));
		JSONObject jo = obj("stands", stands);
		jo.put("items", pagedItems(itemsOf(u), r));
		return jo;
	}

	private JSONObject message(User to, Req r, User from) throws JSONException {
		if (to.blockedBy.contains(from.id))
			throw new ApiError(403, "BLOCKED");
		if (!notEmpty(r.param("body")))
			throw new ApiError(400, "BAD_REQUEST");
		Message msg = new Message();
		msg.id = "m" + mNextId++;
		msg.toId = to.id;
		msg.fromId = from.id;
		msg.itemId = notEmpty(r.param("itemId")) ? r.param("itemId") : null;
		msg.body = r.param("body");
		msg.date = System.currentTimeMillis();
		mMessages.add(msg);
		return obj("_id", msg.id);
	}

	private JSONObject products(String purpose) throws JSONException {
		JSONArray list = purpose == null ? null : mProducts.optJSONArray(purpose);
		if (list == null)
			throw new ApiError(404, "NOT_FOUND");
		JSONArray out = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			JSONObject jp = list.getJSONObject(i);
			JSONObject o = new JSONObject();
			o.put("_id", jp.getString("_id"));
			o.put("title", jp.getString("title"));
			o.put("description", jp.getString("description"));
			o.put("price", jp.getString("price"));
			out.put(o);
		}
		return obj("products", out);
	}

	/** Credits a paid purchase: frames, a refresh, a big frame or a stand's activation. */
	private JSONObject purchase(Req r, User u) throws JSONException {
		String sku = r.param("sku");
		String purpose = null;
		JSONObject product = null;
		JSONArray names = mProducts.names();
		for (int i = 0; names != null && i < names.length() && product == null; i++) {
			JSONArray list = mProducts.getJSONArray(names.getString(i));
			for (int j = 0; j < list.length(); j++)
				if (list.getJSONObject(j).getString("_id").equals(sku)) {
					purpose = names.getString(i);
					product = list.getJSONObject(j);
				}
		}
		if (product == null)
			throw new ApiError(400, "BAD_REQUEST");
		if (!PlayBilling.redeem(r.param("purchaseToken")))
			throw new ApiError(402, "INVALID_PURCHASE");
		if (purpose.equals("frames")) {
			u.frames += product.optInt("frames");
		} else if (purpose.equals("refresh")) {
			item(r.param("itemId")).sortTime = System.currentTimeMillis();
		} else if (purpose.equals("upgrade")) {
			item(r.param("itemId")).frameType = 1;
		} else if (purpose.equals("stand")) {
			ownStand(stand(r.param("standId")), u).status = 2;
		}
		return obj("user", userJson(u, u, true));
	}

	/** A kept picture by its path, or null. */
	byte[] picture(String path) {
		return mPictures.get(path);
	}

	/** Drops "<base>.jpg" and "<base>/<i>.jpg". */
	private void dropPictures(String base) {
		mPictures.keySet().removeIf(k -> k.equals(base + ".jpg") || k.startsWith(base + "/"));
	}

	// ---- lookups and rules ----

	private User need(User me) {
		if (me == null)
			throw new ApiError(401, "UNAUTHORIZED");
		return me;
	}

	private Item item(String id) {
		for (Item it : mItems)
			if (it.id.equals(id))
				return it;
		throw new ApiError(404, "NOT_FOUND");
	}

	private Item own(Item it, User u) {
		if (!it.ownerId.equals(u.id))
			throw new ApiError(403, "FORBIDDEN");
		return it;
	}

	/** By id or by alias (links carry the alias). */
	private Stand stand(String idOrAlias) {
		for (Stand s : mStands)
			if (s.id.equals(idOrAlias) || s.alias.equalsIgnoreCase(idOrAlias))
				return s;
		throw new ApiError(404, "NOT_FOUND");
	}

	private Stand ownStand(Stand s, User u) {
		if (!s.ownerId.equals(u.id))
			throw new ApiError(403, "FORBIDDEN");
		return s;
	}

	private List<Item> itemsOf(User u) {
		List<Item> list = new ArrayList<Item>();
		for (Item it : mItems)
			if (it.ownerId.equals(u.id))
				list.add(it);
		sortItems(list);
		return list;
	}

	private List<Item> sortedItems(Stand s) {
		List<Item> list = new ArrayList<Item>();
		for (Item it : mItems)
			if (s.id.equals(it.standId))
				list.add(it);
		sortItems(list);
		return list;
	}

	/** Newest or refreshed first. */
	private static void sortItems(List<Item> list) {
		Collections.sort(list, new Comparator<Item>() {
			@Override
			public int compare(Item a, Item b) {
				return Long.compare(b.sortTime, a.sortTime);
			}
		});
	}

	/** Nearest first when the requester's position is known, else newest first. */
	private static void sortStands(List<Stand> list, final Req r) {
		Collections.sort(list, new Comparator<Stand>() {
			@Override
			public int compare(Stand a, Stand b) {
				if (r.latLon != null && a.latLon != null && b.latLon != null)
					return Double.compare(km(r.latLon, a.latLon), km(r.latLon, b.latLon));
				return Long.compare(b.created, a.created);
			}
		});
	}

	private void notice(String toId, User from, String body, String url, String type) {
		if (from != null && from.id.equals(toId))
			return;
		Notice ntf = new Notice();
		ntf.id = "n" + mNextId++;
		ntf.toId = toId;
		ntf.body = body;
		ntf.image = from == null ? null : userImage(from);
		ntf.url = url;
		ntf.type = type;
		ntf.date = System.currentTimeMillis();
		mNotices.add(ntf);
	}

	private String flagTitle(int reason) {
		for (int i = 0; i < mFlags.length(); i++) {
			JSONObject f = mFlags.optJSONObject(i);
			if (f != null && f.optInt("_id") == reason)
				return f.optString("title");
		}
		return String.valueOf(reason);
	}

	// ---- answers in the app's shapes ----

	private JSONObject itemJson(Item it, Req r) throws JSONException {
		User owner = mUsers.get(it.ownerId);
		JSONObject jo = new JSONObject();
		jo.put("_id", it.id);
		jo.put("numImages", it.numImages);
		jo.put("caption", it.caption);
		jo.put("user", userArray(owner));
		if (it.price != null)
			jo.put("price", it.price.doubleValue());
		jo.put("numLikes", it.likes.size());
		jo.put("numComments", it.comments.size());
		jo.put("numViews", it.numViews);
		jo.put("frameType", it.frameType);
		jo.put("distance", distance(r, it.latLon));
		jo.put("created", date(it.created));
		jo.put("allowComments", it.allowComments);
		if (it.standId != null)
			jo.put("stand", standJson(stand(it.standId), r, false));
		jo.put("pazarId", it.pazarId);
		JSONArray comments = new JSONArray();
		for (Comment c : it.comments)
			comments.put(row(c.id, date(c.date), c.body, userArray(mUsers.get(c.userId))));
		jo.put("comments", comments);
		return jo;
	}

	private JSONObject pagedItems(List<Item> items, Req r) throws JSONException {
		JSONArray rows = new JSONArray();
		for (Item it : items)
			rows.put(row(it.id, it.numImages, it.caption, it.price == null ? JSONObject.NULL : it.price, it.numViews,
					it.likes.size(), it.comments.size(), it.frameType, distance(r, it.latLon), date(it.created),
					it.allowComments, it.pazarId, it.standId == null ? JSONObject.NULL : it.standId));
		return paged("PMItem", rows, "_id", "numImages", "caption", "price", "numViews", "numLikes", "numComments",
				"frameType", "distance", "created", "allowComments", "pazarId", "stand._id");
	}

	/** Stand.loadJSON's object; the position only when shown or for the owner's own forms. */
	private JSONObject standJson(Stand s, Req r, boolean ownerForm) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("_id", s.id);
		jo.put("name", s.name);
		jo.put("alias", s.alias);
		jo.put("distance", distance(r, s.latLon));
		jo.put("mobilePhone", s.mobilePhone);
		jo.put("landPhone", s.landPhone);
		jo.put("about", s.about);
		jo.put("showPosition", s.showPosition);
		jo.put("numFollowers", s.followers.size());
		jo.put("status", s.status);
		jo.put("message", standMessage(s));
		if (s.latLon != null && (s.showPosition || ownerForm))
			jo.put("position", new JSONArray().put(s.latLon[1]).put(s.latLon[0]));
		jo.put("lastUpdated", date(s.lastUpdated));
		jo.put("created", date(s.created));
		return jo;
	}

	private JSONObject pagedStands(List<Stand> stands, Req r) throws JSONException {
		JSONArray rows = new JSONArray();
		for (Stand s : stands)
			rows.put(row(s.id, s.name, s.alias, distance(r, s.latLon), standMessage(s), s.followers.size()));
		return paged("PMStand", rows, "_id", "name", "alias", "distance", "message", "numFollowers");
	}

	private static String standMessage(Stand s) {
		if (s.status == 0)
			return "Deneme süresinde";
		if (s.status == 1)
			return "Süresi doldu";
		return "";
	}

	/** User.readJSON's object: private fields only for the user himself. */
	private JSONObject userJson(User u, User requester, boolean self) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("_id", u.id);
		jo.put("name", u.name);
		jo.put("alias", u.alias);
		if (self) {
			jo.put("credits", u.credits);
			jo.put("frames", u.frames);
			jo.put("email", u.email);
		}
		jo.put("isBlocked", requester != null && u.blockedBy.contains(requester.id));
		jo.put("numItems", itemsOf(u).size());
		jo.put("numBlocks", u.blockedBy.size());
		jo.put("created", date(u.created));
		jo.put("lastActivity", date(u.lastActivity));
		jo.put("lastUpdated", date(u.lastUpdated));
		return jo;
	}

	private static JSONArray userArray(User u) {
		return row(u.id, u.alias, u.name);
	}

	private static String userImage(User u) {
		return System.getProperty("pazarmobi.storage", "http://storage.example") + "/users/" + u.id + ".jpg";
	}

	private static JSONObject paged(String type, JSONArray rows, String... fields) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("type", type);
		JSONArray f = new JSONArray();
		for (String s : fields)
			f.put(s);
		jo.put("fields", f);
		jo.put("data", rows);
		return jo;
	}

	private static JSONArray row(Object... values) {
		JSONArray a = new JSONArray();
		for (Object v : values)
			a.put(v == null ? JSONObject.NULL : v);
		return a;
	}

	private static JSONObject obj(String key, Object value) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put(key, value);
		return jo;
	}

	/** ISO-8601 text in UTC, which joda's dateOptionalTimeParser reads. */
	private static String date(long millis) {
		return Instant.ofEpochMilli(millis).toString();
	}

	/** km from the requester, one decimal; -1 when either position is unknown. */
	private static double distance(Req r, double[] latLon) {
		if (r.latLon == null || latLon == null)
			return -1;
		return Math.round(km(r.latLon, latLon) * 10) / 10.0;
	}

	private static double km(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	/** Lower case with Turkish letters folded to ASCII, as the app's ViewUtil.toLower does. */
	private static String fold(String s) {
		return s.toLowerCase(Locale.ENGLISH).replace('ş', 's').replace('ğ', 'g').replace('ö', 'o')
				.replace('ü', 'u').replace('ç', 'c').replace('ı', 'i').replace("i\u0307", "i");
	}

	private static boolean notEmpty(String s) {
		return s != null && s.length() > 0;
	}

	private static boolean bool(String s) {
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	private static int toInt(String s, int def) {
		try {
			return s == null ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			throw new ApiError(400, "BAD_REQUEST");
		}
	}

	/** "" means no price. */
	private static Double price(String s) {
		if (!notEmpty(s))
			return null;
		try {
			double d = Double.parseDouble(s.trim().replace(',', '.'));
			return d > 0 ? Double.valueOf(d) : null;
		} catch (NumberFormatException e) {
			throw new ApiError(400, "BAD_REQUEST");
		}
	}
}
