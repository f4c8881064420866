/*
 * Sends server requests through one PMRequest tied to MainActivity. The pazar list is loaded in
 * the device language, and the current user's state is polled at /me/check. The check response is
 * split by key: messages are filed into local conversations, notifications are stored in the
 * database, and "items" and "user" are handed to the matching tab fragments.
 */
package mobi.pritevel.pazarmobi.utils;

import java.util.List;
import java.util.Locale;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.data.BaseModel;
import mobi.pritevel.pazarmobi.data.Conversation;
import mobi.pritevel.pazarmobi.data.Message;
import mobi.pritevel.pazarmobi.data.Notification;
import mobi.pritevel.pazarmobi.data.Pazar;
import mobi.pritevel.pazarmobi.data.User;
import mobi.pritevel.pazarmobi.views.profile.ProfileFragment;
import mobi.pritevel.pazarmobi.views.sell.MyItemsFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunicationManager {
    private MainActivity mContext;
    PMRequest req;

    public CommunicationManager(MainActivity context){
        mContext = context;
        req = new PMRequest(mContext, null);
    }

    public void loadPazars(){
        Locale locale = mContext.getResources().getConfiguration().locale;
        // The language code comes from the current locale, so a German device requests
        // "/pazars?lang=de".
        req.get("/pazars?lang=" + locale.getLanguage(), 1440, new PMRequestListener() {
            @Override
            public void onComplete(boolean ok, Object data) {
                if (ok) {
                    Log.i(PM.TAG, "loaded pazars");
                    // Only building the Pazar from the JSON is used here; no reference to it is
                    // kept. A failed request is ignored silently.
                    new Pazar((JSONObject)data, null);
                }
            }
        });
    }

    /**
     * One listener serves every checkMessages call, and a response where ok is false is only
     * logged.
     */
    PMRequestListener listener = new PMRequestListener() {
        @Override
        public void onComplete(boolean ok, Object data) {
            Log.i(PM.TAG, "messages loaded: " + data);
            if (ok)
                try {
                    JSONObject obj = (JSONObject)data;
                    if (obj.has("messages")) {
                        List<Message> messages = BaseModel.parseJson(obj.getJSONObject("messages"), Message.class);
                        DbHelper db = null;
                        try {
                            if (messages != null && messages.size() > 0) {
                                db = new DbHelper(mContext, App.currentUser().getId());
                                for (Message msg : messages) {
                                    // Conversations are keyed by sender and item, so the same
                                    // sender writing about two items gets two conversations.
                                    Conversation conv = db.getOrCreateConversation(new User(msg.senderId, msg.senderAlias, msg.senderName), msg.itemId);
                                    // The true flag makes createMessage push the message into an
                                    // open matching chat and refresh the conversations tab.
                                    db.createMessage(conv.id, msg, true); // true: update the UI
                                }
                                // The badges are refreshed once after the whole batch, and only
                                // when at least one message arrived.
                                if (MainActivity.getInstance() != null) {
                                    MainActivity.getInstance().get(MainActivity.TAB_CONVERSATIONS).invalidateBadge();
                                    MainActivity.getInstance().updateBadges();
                                }
                            }
                        } finally {
                            if (db != null) db.close();
                        }
                    }
                    if (obj.has("notifications")) {
                        List<Notification> notifications = BaseModel.parseJson(obj.getJSONObject("notifications"), Notification.class);
                        DbHelper db = null;
                        try {
                            // Notifications are stored only while a user is logged in, because the
                            // database file is chosen by user id.
                            if (notifications != null && App.currentUser() != null) {
                                db = new DbHelper(mContext, App.currentUser().getId());
                                for (Notification ntf : notifications) {
                                    db.createNotification(ntf);
                                }
                            }
                        } finally {
                            if (db != null) db.close();
                        }
                    }
                    if (obj.has("items")) {
                        // The casts fail if MainActivity's tab order changes.
                        MyItemsFragment fMyItems = (MyItemsFragment)mContext.get(MainActivity.TAB_MY_ITEMS);
                        fMyItems.handleData(obj);
                    }
                    if (obj.has("user")) {
                        ProfileFragment fProfile = (ProfileFragment) mContext.get(MainActivity.TAB_PROFILE);
                        fProfile.handleData(obj);
                    }
                } catch (JSONException e) {
                    Log.e(PM.TAG, e.getMessage());
                }
        }
    };

    /**
     * Nothing is requested while no user is logged in.
     */
    public void checkMessages() {
        if (App.currentUser() != null) {
            Log.i(PM.TAG, "checking messages");
            req.get("/me/check", listener);
        }
    }
}
