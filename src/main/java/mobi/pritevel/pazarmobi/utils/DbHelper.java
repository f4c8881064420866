/*
 * Stores one user's conversations, messages, notifications, preferences and item badges in an
 * SQLite file named after the user id. The schema is read from the asset db.txt on creation, and
 * an upgrade drops the tables and recreates them. Each conversation row keeps a copy of its last
 * message, last activity date and unread count, and createMessage updates these while telling an
 * open ChatActivity and MainActivity about the change. The writable database is opened on first
 * use and kept in a field, so callers close the helper when they are done.
 */
package mobi.pritevel.pazarmobi.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.data.Conversation;
import mobi.pritevel.pazarmobi.data.Message;
import mobi.pritevel.pazarmobi.data.Notification;
import mobi.pritevel.pazarmobi.data.User;
import mobi.pritevel.pazarmobi.views.chat.ChatActivity;

import org.joda.time.DateTime;

public class DbHelper extends SQLiteOpenHelper {
    private Context mContext;

    private SQLiteDatabase _database;

    /**
     * Opens the writable database on first use and caches it; every query and write goes through
     * here.
     */
    private SQLiteDatabase getDatabase() {
        if (_database == null) _database = this.getWritableDatabase();
        return _database;
    }
    public DbHelper(Context context, String userId)
    {
        // Each user id gets its own file at schema version 1, so switching users switches
        // databases.
        super(context, "db_" + userId + ".sqlite", null, 1);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        try {
            // Statements may span lines, but the lines are joined with nothing in between, so each
            // line must carry its own spacing. Text after the last ';' never runs, and an
            // IOException leaves the database without the remaining tables.
            InputStream ins = mContext.getAssets().open("db.txt");
            BufferedReader r = new BufferedReader(new InputStreamReader(ins));
            StringBuilder sb = new StringBuilder();
            // statements may span several lines and end with ';'
            for (String line = null; (line = r.readLine()) != null;) {
                sb.append(line);
                if (line.endsWith(";")) {
                    database.execSQL(sb.toString());
                    sb = new StringBuilder();
                }
            }
            r.close();
            ins.close();
        }
        catch (IOException e){
            Log.e("PM.SQL", e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.w(DbHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // Every upgrade deletes the stored data and rebuilds the schema from db.txt.
        db.execSQL("DROP TABLE IF EXISTS " + CONVERSATIONS_TABLE + ";");
        db.execSQL("DROP TABLE IF EXISTS " + MESSAGES_TABLE + ";");
        db.execSQL("DROP TABLE IF EXISTS item_badge;");
        db.execSQL("DROP TABLE IF EXISTS notifications;");
        onCreate(db);
    }

    private static final String CONV_ID = "id";
    private static final String CONV_ITEM_ID = "item_id";
    private static final String CONV_PARTNER_ID = "partner_id";
    private static final String CONV_PARTNER_NAME = "partner_name";
    private static final String CONV_PARTNER_ALIAS = "partner_alias";
    private static final String CONV_UNREAD_COUNT = "unread_count";
    private static final String CONV_LAST_ACTIVITY_DATE = "last_activity_date";
    private static final String CONV_LAST_MESSAGE = "last_message";

    private static final String[] CONVERSATION_COLUMNS = { CONV_ID, CONV_ITEM_ID, CONV_PARTNER_ID, CONV_PARTNER_NAME, CONV_PARTNER_ALIAS, CONV_UNREAD_COUNT, CONV_LAST_ACTIVITY_DATE, CONV_LAST_MESSAGE };
    private static final String CONVERSATIONS_TABLE = "conversations";

    /**
     * A new row is created with only the item, partner id, name and alias. getConversations hides
     * it until a message sets last_message.
     */
    public Conversation getOrCreateConversation(User partner, String itemId)
    {
        Conversation conv = getConversation(partner.getId(), itemId);
        if (conv == null){
            ContentValues values = new ContentValues();
            values.put(CONV_ITEM_ID, itemId);
            values.put(CONV_PARTNER_ID, partner.getId());
            values.put(CONV_PARTNER_NAME, partner.name);
            values.put(CONV_PARTNER_ALIAS, partner.alias);
            long conversationId = getDatabase().insert(CONVERSATIONS_TABLE, null, values);
            Log.i("PM.SQL", "conv added: " + conversationId + " > " + partner.alias);
            conv = new Conversation(conversationId, partner, itemId);
        }
        return conv;
    }

    public void deleteConversation(long id){
        // The conversation's messages are deleted as well, so none are left pointing to a removed
        // conversation.
        getDatabase().delete(CONVERSATIONS_TABLE, CONV_ID + "=" + id, null);
        deleteMessages(id);
    }

    public Conversation getConversation(String partnerId, String itemId)
    {
        Conversation conv = null;
        Cursor cursor = null;
        try {
            // The match is on both item id and partner id; if several rows match, only the first
            // is used.
            cursor = getDatabase().query(CONVERSATIONS_TABLE, CONVERSATION_COLUMNS, CONV_ITEM_ID + "=? AND " + CONV_PARTNER_ID + "=?", new String[]{itemId, partnerId}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                conv = new Conversation(cursor);
                cursor.close();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return conv;
    }

    public List<Conversation> getConversations()
    {
        List<Conversation> conversations = new ArrayList<Conversation>();
        Cursor cursor = null;
        try {
            // Newest activity comes first, and conversations that never received a message are
            // left out.
            cursor = getDatabase().query(CONVERSATIONS_TABLE, CONVERSATION_COLUMNS, null, null, null, null, CONV_LAST_ACTIVITY_DATE + " desc");
            while (cursor.moveToNext()) {
                Conversation c = new Conversation(cursor);
                if (c.lastMessage != null){ conversations.add(c); }
            }
            cursor.close();
            return conversations;
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * The WHERE clause updates only when the stored activity date compares less than the new one.
     * An older message arriving late, at 1500 ms against a stored 2000 ms, changes neither the
     * preview nor the unread count. A positive increment adds to the count, while 0 resets it, so
     * an own message or one read in the open chat clears it.
     */
    private void updateConversationLastMessage(long convId, DateTime date, String lastMessage, int incrementUnreadCount)
    {
        String dateStr = String.valueOf(date.getMillis());
        Log.i("PM.SQL", "updateConversationLastMessage for #" + convId + ": " + lastMessage + ", increment:" + incrementUnreadCount);
        getDatabase().execSQL(
                "UPDATE " + CONVERSATIONS_TABLE + " SET " +
                        CONV_LAST_ACTIVITY_DATE + "=?, " +
                        CONV_LAST_MESSAGE + " =?, " +
                        (incrementUnreadCount > 0 ? CONV_UNREAD_COUNT + "=" + CONV_UNREAD_COUNT + "+" + incrementUnreadCount : CONV_UNREAD_COUNT + "=0") +
                        " WHERE " + CONV_ID + "=? AND " + CONV_LAST_ACTIVITY_DATE + "<?",
                new String[]{dateStr, lastMessage, String.valueOf(convId), dateStr});
    }

    /**
     * Sets the unread count to zero and refreshes the conversations tab so its badge updates.
     */
    public void markConversationAsRead(long convId)
    {
        Log.i("PM.SQL", "marking conversation #" + convId + " as read");
        ContentValues values = new ContentValues();
        values.put(CONV_UNREAD_COUNT, 0);
        getDatabase().update(CONVERSATIONS_TABLE, values, CONV_ID + "=?", new String[] { String.valueOf(convId) });
        MainActivity.invalidateTab(MainActivity.TAB_CONVERSATIONS);
    }

    private static final String MSG_ID = "id";
    private static final String MSG_CONV_ID = "conversation_id";
    private static final String MSG_BODY = "body";
    private static final String MSG_DATE = "date";
    private static final String MSG_SENT_BY_SELF = "sent_by_self";
    private static final String[] MESSAGE_COLUMNS = { MSG_ID, MSG_BODY, MSG_DATE, MSG_SENT_BY_SELF };

    private static final String MESSAGES_TABLE = "messages";

    /**
     * Rows are inserted or replaced by message id, so the same message arriving by push and by
     * /me/check is stored once. An insert error is only logged, and the conversation summary is
     * still updated afterwards.
     */
    public void createMessage(long convId, Message message, boolean updateState)
    {
        Log.i("PM.SQL", "message added: " + message.body);
        ContentValues values = new ContentValues();
        values.put(MSG_ID, message._id);
        values.put(MSG_CONV_ID, convId);
        values.put(MSG_BODY, message.body);
        values.put(MSG_DATE, message.date.getMillis());
        values.put(MSG_SENT_BY_SELF, message.sentBySelf ? "1" : "0");
        try{
            getDatabase().insertWithOnConflict(MESSAGES_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        catch (SQLiteException e){
            Log.e("PM.SQL", e.getMessage());
            Log.e("PM.SQL", "msgId: " + values.getAsString(MSG_ID) + " - " + values.toString());
        }
        boolean inConversation = false;
        // A message landing in the chat that is currently open, or sent by the user, does not
        // raise the unread count.
        if (ChatActivity.activeInstance != null && ChatActivity.activeInstance.getConversation().id == convId) {
            inConversation = true;
        }
        updateConversationLastMessage(convId, message.date, message.body, !message.sentBySelf && !inConversation ? 1 : 0);
        // Without updateState the open chat and the tabs are not touched, even when the message
        // belongs to the open chat.
        if (updateState){
            if (inConversation) ChatActivity.activeInstance.onMessageReceived(message);
            MainActivity.invalidateTab(MainActivity.TAB_CONVERSATIONS);
        }
    }

    public void deleteMessages(long convId){
        getDatabase().delete(MESSAGES_TABLE, MSG_CONV_ID + "=?",
                new String[]{String.valueOf(convId)});
    }

    // returns the latest 100 messages at most, in ascending date order
    public List<Message> getMessages(long convId)
    {
        List<Message> messages = new ArrayList<Message>();
        Cursor cursor = null;
        try {
            // The query takes the 100 newest rows in descending order, and inserting each at index
            // 0 reverses them. For example, messages dated 3, 2, 1 end up as 1, 2, 3.
            cursor = getDatabase().query(MESSAGES_TABLE, MESSAGE_COLUMNS, MSG_CONV_ID + "=?", new String[]{String.valueOf(convId)}, null, null, MSG_DATE + " desc", "100");
            while (cursor.moveToNext()) {
                Message msg = new Message(cursor);
                messages.add(0, msg);
            }
            cursor.close();
            return messages;
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    private static final String NTF_ID = "id";
    private static final String NTF_BODY = "body";
    private static final String NTF_DATE = "date";
    private static final String NTF_IMAGE = "image";
    private static final String NTF_TARGET_URL = "url";
    private static final String NTF_TYPE = "type";
    private static final String[] NOTIFICATION_COLUMNS = { NTF_ID, NTF_BODY, NTF_DATE, NTF_IMAGE, NTF_TARGET_URL, NTF_TYPE };

    private static final String NOTIFICATIONS_TABLE = "notifications";

    public void createNotification(Notification ntf)
    {
        Log.i("PM.SQL", "ntf added: " + ntf.date.toString() + ">" + ntf.body);
        ContentValues values = new ContentValues();
        values.put(NTF_ID, ntf._id);
        values.put(NTF_BODY, ntf.body);
        values.put(NTF_DATE, ntf.date.getMillis());
        // Image and URL are written only when present, so a missing value leaves the column's
        // default; a replaced row loses any previous image or URL.
        if (ntf.image != null) {
            values.put(NTF_IMAGE, ntf.image);
        }
        if (ntf.url != null) {
            values.put(NTF_TARGET_URL, ntf.url);
        }
        values.put(NTF_TYPE, ntf.type);
        getDatabase().insertWithOnConflict(NOTIFICATIONS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteNotification(String ntfId){
        getDatabase().delete(NOTIFICATIONS_TABLE, NTF_ID + "=?", new String[]{ntfId});
    }

    public List<Notification> getNotifications()
    {
        List<Notification> notifications = new ArrayList<Notification>();
        Cursor cursor = null;
        try {
            // Returns at most 100 notifications, newest first.
            cursor = getDatabase().query(NOTIFICATIONS_TABLE, NOTIFICATION_COLUMNS, null, null, null, null, NTF_DATE + " desc", "100");
            while (cursor.moveToNext()) {
                notifications.add(new Notification(cursor));
            }
            cursor.close();
            return notifications;
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    private static final String PREFS_TABLE = "prefs";
    private static final String PREFS_KEY = "id";
    private static final String PREFS_VAL = "value";

    /**
     * A null value removes the key; any other value inserts the key or replaces its existing
     * value.
     */
    public void putPref(String key, String value){
        if (value == null) {
            getDatabase().delete(PREFS_TABLE, PREFS_KEY + "=?", new String[]{key});
        }
        else {
            ContentValues values = new ContentValues();
            values.put(PREFS_KEY, key);
            values.put(PREFS_VAL, value);
            getDatabase().insertWithOnConflict(PREFS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public String getPref(String key){
        Cursor cursor = null;
        try{
            cursor = getDatabase().query(PREFS_TABLE, new String[] { PREFS_VAL }, PREFS_KEY + "=?", new String[]{key}, null, null, null);
            // Returns the first stored value, or null when the key is absent.
            if (cursor.moveToNext()) return cursor.getString(0);
            cursor.close();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return null;
    }

    private static final String ITEM_BADGES_TABLE = "item_badges";

    public Map<String, Integer> getItemBadges()
    {
        Map<String, Integer> badges = new HashMap<String, Integer>();
        Cursor cursor = null;
        try{
            // Builds a map from item id to badge number; every row in the table is read.
            cursor = getDatabase().query(ITEM_BADGES_TABLE, new String[]{"id", "badge"}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                badges.put(cursor.getString(0), cursor.getInt(1));
            }
            return badges;
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    public void setItemBadge(String itemId, Integer newVal)
    {
        ContentValues values = new ContentValues();
        values.put("id", itemId);
        values.put("badge", newVal);
        // Writes the badge for the item, replacing any previous value for the same id.
        getDatabase().insertWithOnConflict(ITEM_BADGES_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
