/*
 * Shows one user's profile row above that user's items, and lets a signed-in viewer block or
 * unblock them. onCreate reads the User from the intent, builds a two-group adapter and sends a
 * GET for the user's details. That request's callback refreshes the user, fills the item group and
 * adds a block or unblock button. blockUser then posts to the block or unblock endpoint, and on
 * success updates the flag, the block count, the warning view and the button label. The aq field
 * is set in onCreate and mBlockButton in the GET callback, and blockUser's callbacks read both.
 */
package mobi.pritevel.pazarmobi.views.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.androidquery.AQuery;

import java.util.List;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.BaseActivity;
import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.BaseModel;
import mobi.pritevel.pazarmobi.data.Item;
import mobi.pritevel.pazarmobi.data.User;
import mobi.pritevel.pazarmobi.utils.Log;
import mobi.pritevel.pazarmobi.utils.MyAdapter;
import mobi.pritevel.pazarmobi.utils.PMRequestListener;
import mobi.pritevel.pazarmobi.views.item.ItemDetailsActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailsActivity extends BaseActivity {
    private ListView mListView;
    protected MyAdapter mAdapter;
    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.default_list_view);

        mUser = getIntent().getParcelableExtra("user");
        // Without a "user" extra, onCreate stops after setting the layout, so there is no adapter,
        // no AQuery and no request.
        if(mUser == null) {
            return;
        }
        aq = new AQuery(this);

        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.default_page_margin));
        mAdapter = new MyAdapter(this);
        mListView.setAdapter(mAdapter);

        // Group order is relied on below: index 0 holds the single profile row and index 1 holds
        // the item rows.
        mAdapter.addGroup(new MyAdapter.ListItemGroup(null, R.layout.user_details_row));
        mAdapter.addGroup(new MyAdapter.ListItemGroup(null, R.layout.item_list_row));
        mAdapter.getGroup(0).addItem(new MyAdapter.ListItem(mUser));


        mAdapter.notifyDataSetChanged();

        // The clicked view's tag is cast to Item, so every view MyAdapter wires to this listener
        // must carry an Item tag.
        mAdapter.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(UserDetailsActivity.this, ItemDetailsActivity.class);
                i.putExtra("item", (Item)v.getTag());
                i.putExtra("enablePazarMap", true);
                startActivity(i);
            }
        };


            req().get("/users/" + mUser.getId(), new PMRequestListener() {
                @Override
                public void onComplete(boolean success, Object data) {
                    if(success) {
                        JSONObject jo = (JSONObject)data;
                        // If either JSON key is missing, the exception skips the item fill, but
                        // the block button logic and the redraw below still run.
                        try {
                            // mUser is updated in place, and it is the same object given to group
                            // 0's ListItem, so the redraw at the end shows the fresh profile.
                            mUser.readJSON(jo.getJSONObject("user"));
                            mUser.infoMode = true;
                            List<Item> items = BaseModel.parseJson(jo.getJSONObject("items"), Item.class);
                            mAdapter.getGroup(1).fill(Item.ItemGroup.from(items, 3, false, false), false);
                        } catch(JSONException e) {
                            Log.e(PM.TAG, e.getMessage());
                        }
                        // The button appears only when someone is signed in and is not viewing
                        // their own profile; isBlocked picks the label and the warning's
                        // visibility.
                        if(App.currentUser() != null && !App.currentUser().getId().equals(mUser.getId())) {
                            if(mUser.isBlocked) {
                                mBlockButton = (Button)getButtonSet().addButton(R.string.unblock, blockListener);
                                aq.id(R.id.user_is_blocked_warning).visible();
                            }
                            else {
                                mBlockButton = (Button)getButtonSet().addButton(R.string.block, blockListener);
                                aq.id(R.id.user_is_blocked_warning).gone();
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
    }

    View.OnClickListener blockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            blockUser();
        }
    };
    Button mBlockButton;
    AQuery aq;

    /**
     * The endpoint is chosen from the current isBlocked flag, and local state changes only after
     * success, so a failed request changes nothing. For example, with isBlocked true and numBlocks
     * 2, a successful unblock leaves numBlocks 1, isBlocked false and the button reading "block".
     */
    void blockUser() {
        if(mUser.isBlocked) {
            req().post("/users/" + mUser.getId() + "/unblock", new PMRequestListener() {
                @Override
                public void onComplete(boolean success, Object data) {
                    if(success) {
                        mUser.numBlocks--;
                        mUser.isBlocked = false;
                        aq.id(R.id.user_is_blocked_warning).gone();
                        mBlockButton.setText(R.string.block);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        else {
            req().post("/users/" + mUser.getId() + "/block", new PMRequestListener() {
                @Override
                public void onComplete(boolean success, Object data) {
                    if(success) {
                        mUser.numBlocks++;
                        mUser.isBlocked = true;
                        aq.id(R.id.user_is_blocked_warning).visible();
                        mBlockButton.setText(R.string.unblock);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

}
