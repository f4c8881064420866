/*
 * Handles one incoming Google Cloud Messaging intent per call and turns a regular message into
 * either a toast or a status-bar notification. The extras are logged, then the optional fields
 * text, id, itemId, type, title, url and the sender fields are read, and any missing key leaves
 * its value null. When App reports itself running, a toast is posted to the main thread and
 * MainActivity is asked to check messages. Otherwise sendNotification picks the screen that a tap
 * opens, storing chat messages in the per-user database first. Every intent, handled or not, ends
 * by completing the wakeful intent.
 */
package mobi.pritevel.pazarmobi.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Conversation;
import mobi.pritevel.pazarmobi.data.Item;
import mobi.pritevel.pazarmobi.data.Message;
import mobi.pritevel.pazarmobi.data.Stand;
import mobi.pritevel.pazarmobi.data.User;
import mobi.pritevel.pazarmobi.utils.DbHelper;
import mobi.pritevel.pazarmobi.utils.Log;
import mobi.pritevel.pazarmobi.views.chat.ChatActivity;
import mobi.pritevel.pazarmobi.views.item.ItemDetailsActivity;
import mobi.pritevel.pazarmobi.views.item.ItemListActivity;

import org.joda.time.DateTime;

public class GcmIntentService extends IntentService {
    /**
     * Every notification is posted under this one ID, so a new push replaces the previous entry in
     * the status bar instead of adding another.
     */
    public static final int NOTIFICATION_ID = 1;

    public GcmIntentService() {
        super(GcmIntentService.class.getName());
        // The Handler binds to the looper of the thread that constructs the service, which for a
        // service created by the system is the main thread. onHandleIntent runs on a worker
        // thread, so toasts must be posted through this handler.
        mMainThreadHandler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Only MESSAGE_TYPE_MESSAGE is acted on below; any other type is logged and then goes
        // straight to the completion call.
        String messageType = gcm.getMessageType(intent);

        // With no extras nothing is shown, but the wakeful intent is still completed at the end.
        if (!extras.isEmpty()) {
            Log.i("PM.NTF", "ntf received with parameters:");
            for (String key : extras.keySet()){
                Log.w("PM.NTF", key + "='" + extras.get(key) + "'");
            }

            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Object textObj = extras.get("text");

                String id = null;
                if (extras.get("id") != null){
                    id = extras.getString("id").toString();
                }

                String itemId = null;
                if (extras.get("itemId") != null){
                    itemId = extras.getString("itemId").toString();
                }

                String type = null;
                if (extras.get("type") != null){
                    type = extras.getString("type").toString();
                }

                String title = null;
                if (extras.get("title") != null){
                    title = extras.getString("title").toString();
                }

                String url = null;
                if (extras.get("url") != null){
                    url = extras.getString("url").toString();
                }

                Object userIdObj = extras.get("userId");
                User sender = null;
                if (userIdObj != null){
                    Object userAliasObj = extras.get("userAlias");
                    Object userNameObj = extras.get("userName");

                    // Alias and name fall back to empty strings, so a push with userId but no
                    // userAlias gives a toast such as ": hello".
                    sender = new User(userIdObj.toString());
                    sender.alias = userAliasObj != null ? userAliasObj.toString() : "";
                    sender.name = userNameObj != null ? userNameObj.toString() : "";
                }

                if (App.isRunning()){
                    // app in the foreground: show a toast instead of a status bar notification
                    Log.i("PM.NTF", "App is already active. No need for notification (" + type + ")");
                    // A payload without "type" is treated as a plain notice, here and in
                    // sendNotification.
                    if ("message".equals(type)){
                        Conversation activeConversation = null;
                        if (ChatActivity.activeInstance != null){
                            activeConversation = ChatActivity.activeInstance.getConversation();
                        }
                        // The toast is suppressed only when an open chat's partner id equals the
                        // pushed userId. With no open chat, a different partner, or no userId at
                        // all (equals(null) is false), the toast is shown.
                        if (activeConversation == null || !activeConversation.partner.getId().equals(userIdObj)){
                            // sender is only set when "userId" was present; without it the text is
                            // shown alone.
                            toast((sender != null ? sender.alias + ": " : "") + textObj);
                        }
                    }
                    else if (textObj != null) {
                        toast(textObj.toString());
                    }
                    // The foreground path writes nothing to the database itself; the message
                    // reaches local storage only through this check.
                    MainActivity.checkMessages();
                }
                else{
                    // The title falls back to "Pazarmobi", while the body may stay null, which
                    // leaves the notification without text.
                    sendNotification(
                            type,
                            id,
                            sender,
                            itemId,
                            title != null ? title : "Pazarmobi",
                            textObj != null ? textObj.toString() : null,
                            url);
                }
            }
        }

        // Completing the wakeful intent must happen for every intent, which is why it sits outside
        // all the checks. Skipping it would keep the wake lock taken when the receiver started
        // this service.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private NotificationManager mNotificationManager;
    Handler mMainThreadHandler = null;

    /**
     * Logs the text, then shows the toast on the main thread through mMainThreadHandler, because
     * onHandleIntent runs on a worker thread.
     */
    private void toast(final String text) {
        Log.i("PM.NTF", "[toast] " + text);
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        getApplicationContext(),
                        text,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void sendNotification(String type, String msgId, User sender, String itemId, String title, String msg, String url) {
        // The manager is looked up again on each notification and kept only in this field.
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = null;
        Log.i("PM.NTF", "sendNotification of type '" + type + "'");

        // For chat messages the message is stored locally first, so the chat opened by the tap
        // already contains it. One without its sender has no chat and opens the app.
        if ("message".equals(type) && sender != null){
            Log.w("PM.NTF", "pendingIntent: ChatActivity");
            intent = new Intent(this, ChatActivity.class);

            // create message in the local DB and load the selected conversation in the chat pane
            DbHelper db = null;
            try {
                if (App.currentUser() != null) {
                    // The database file is per user, so with no current user the message is not
                    // stored and the chat intent carries no "conversation" extra.
                    db = new DbHelper(this.getApplicationContext(), App.currentUser().getId());
                    Conversation conv = db.getOrCreateConversation(sender, itemId);
                    // The final false means no UI update is triggered, since this path runs only
                    // when the app is not running.
                    db.createMessage(conv.id, new Message(msgId, msg, DateTime.now(), false), false); // incoming message
                    // read back with the unread count createMessage stored, so the chat marks it read
                    conv = db.getConversation(sender.getId(), itemId);
                    intent.putExtra("conversation", conv);
                } else {
                    Log.e(PM.TAG, "App.currentUser is null. cannot insert notification message to db.");
                }
            } finally {
                if (db != null) db.close();
            }
        }
        else if (url != null){
            // Only two URL prefixes are routed. For example, "/items/abc" opens item "abc",
            // "/stands/42" opens the list for stand "42", and any other URL falls through to
            // MainActivity.
            if (url.startsWith("/items/")) {
                Log.w("PM.NTF", "pendingIntent: ItemDetailsActivity");
                intent = new Intent(this, ItemDetailsActivity.class);
                intent.putExtra("item", new Item(url.substring("/items/".length())));
            }
            else if (url.startsWith("/stands/")) {
                Log.w("PM.NTF", "pendingIntent: StandListActivity");
                intent = new Intent(this, ItemListActivity.class);
                intent.putExtra("stand", new Stand(url.substring("/stands/".length())));
            }
        }

        // This is the fallback for pushes that are neither a chat message with a sender nor a
        // recognised URL. MainActivity receives the type so it can react to it.
        if (intent == null) {
            Log.w("PM.NTF", "pendingIntent: MainActivity");
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("type", type);
        }

        // Request code 0: a pending intent that already exists for the same target gets the new
        // extras, so a later tap shows the latest data.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Only the "message" and "comment" types get the message icon; every other type, including
        // null, gets the default one.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon("message".equals(type) || "comment".equals(type) ? R.drawable.ic_stat_message : R.drawable.ic_stat_default)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setAutoCancel(true)
                        .setContentText(msg);

        builder.setContentIntent(contentIntent);
        // Auto-cancel removes the entry when it is tapped, and the shared NOTIFICATION_ID means
        // the latest push overwrites it.
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

}
