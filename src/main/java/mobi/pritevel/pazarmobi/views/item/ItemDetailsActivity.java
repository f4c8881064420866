/*
 * Shows one listing: an image carousel, a header for either its stand or its market map, the
 * caption and comment thread, and action buttons that depend on whether the viewer owns the item.
 * onCreate builds the item either from a link's last path segment or from a parcelable extra, then
 * renders the header from what it already knows. It wires the comment input and the carousel, then
 * calls loadItemDetails, whose callback fills the item from JSON and calls renderHeader and
 * render. Comment posting and deletion, likes, refresh, upgrade and edit all go through req()
 * callbacks that change the views only on success. The page-change listener and dispatchTouchEvent
 * share mDragStarted and mTouchTarget, so a carousel drag keeps receiving touches once it has
 * started.
 */
package mobi.pritevel.pazarmobi.views.item;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.androidquery.AQuery;
import com.viewpagerindicator.PageIndicator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.BaseActivity;
import mobi.pritevel.pazarmobi.DB;
import mobi.pritevel.pazarmobi.MainActivity;
import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Comment;
import mobi.pritevel.pazarmobi.data.Conversation;
import mobi.pritevel.pazarmobi.data.Item;
import mobi.pritevel.pazarmobi.utils.DbHelper;
import mobi.pritevel.pazarmobi.utils.Log;
import mobi.pritevel.pazarmobi.utils.PMRequestListener;
import mobi.pritevel.pazarmobi.utils.ViewUtil;
import mobi.pritevel.pazarmobi.views.chat.ChatActivity;
import mobi.pritevel.pazarmobi.views.flag.FlagActivity;
import mobi.pritevel.pazarmobi.views.profile.ProductListActivity;
import mobi.pritevel.pazarmobi.widgets.ExtendedScrollView;
import mobi.pritevel.pazarmobi.widgets.PazarMapView;
import mobi.pritevel.pazarmobi.widgets.PazarMapView.PazarClickListener;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the delete handler for comment views: onClick expects the tapped view's tag
 * to be the EntryView to remove. Its scroll callback is empty.
 */
public class ItemDetailsActivity extends BaseActivity 
	implements ExtendedScrollView.ScrollViewListener, OnClickListener {
	
	/**
	 * This starts as either an id-only Item or the parceled one. readJSON later fills it in place,
	 * and onActivityResult overwrites its caption, price, pazarId and stand.
	 */
	private Item mItem;
	private EditText mEditText;
	/**
	 * render creates this as the first entry in the comments container, and onActivityResult calls
	 * setCaption on it, so render has to run before an edit result arrives.
	 */
	private EntryView mCaption;
	/**
	 * render assigns this only when a user is logged in, and the like and unlike callbacks update
	 * its icon.
	 */
	private ImageButton mLikeButton;
	private ExtendedScrollView mScrollView;
	/**
	 * Set by the caller. When true, tapping the market map returns that market's id to the caller
	 * and closes this screen.
	 */
	private boolean mEnablePazarMap;
	/**
	 * When true, tapping the stand image finishes this screen instead of opening the stand's item
	 * list again.
	 */
	private boolean mPushedFromStand;
	private ImageCarouselAdapter mImageCarouselAdapter;
	private PageIndicator pageIndicator;
	
	/**
	 * Becomes true once a carousel drag has moved past 2% of a page. dispatchTouchEvent reads it
	 * to decide where touches go.
	 */
	private boolean mDragStarted;
	private View mTouchTarget;
		
	/**
	 * Dispatches on the String tag that render put on each button. The like branch toggles the
	 * like based on whether the cached likes set already holds the item.
	 */
	final OnClickListener onCommand = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String cmd = (String) v.getTag();
			if (cmd.equals("fb") || cmd.equals("twitter")) {
			} else if (cmd.equals("like")) {
				if (DB.likes(ItemDetailsActivity.this, App.currentUser().getId()).contains(mItem._id)) {
					unlikeItem();
				} else {
					likeItem();
				}
			} else if (cmd.equals("flag")) {
				reportAbuse();
			} else if (cmd.equals("chat")) {
				startConversation();
			} else if (cmd.equals("share")) {
                share();
            } else if (cmd.equals("refresh")) {
				// In the refresh dialog, button 0 asks the server to refresh the item using
				// frames, and button 1 opens the product list with action "refresh" so the user
				// can buy. Cancel carries tag -1, matches neither branch, and only closes the
				// dialog.
				showAlert(getString(R.string.refresh_text),
                          getString(R.string.refresh_using_frames),
                          getString(R.string.refresh_using_purchase),
                          new OnClickListener() {
                        	  public void onClick(View v) {
                        		  // The Integer tag was set by showAlert: 0, 1, or -1 for cancel.
                        		  Integer buttonIndex = (Integer) v.getTag();
								  if (buttonIndex == 0) {
                        			  req().post("/items/" + mItem._id + "/refresh", new PMRequestListener() {
                        				  public void onComplete(boolean success, Object data) {
                        					  if (success) {
                        						  ViewUtil.showToast(ItemDetailsActivity.this, R.string.item_refreshed);
                        					  }  	
                        				  }
                        			  });
								  } else if (buttonIndex == 1){
									  Intent intent = new Intent(ItemDetailsActivity.this, ProductListActivity.class);
									  intent.putExtra("item", mItem);
									  intent.putExtra("action", "refresh");
									  startActivity(intent);
								  }
                          }
                        });
			} else if (cmd.equals("upgrade")) {
	            // Same two-way choice as refresh, but it upgrades the item to a big frame either
	            // through the server or through the product list with action "upgrade".
	            showAlert(getString(R.string.bigframe_text),
	                      getString(R.string.bigframe_using_frames),
	                      getString(R.string.bigframe_using_purchase),
	                      new OnClickListener() {
                        	  public void onClick(View v) {
                        		  Integer buttonIndex = (Integer) v.getTag();
							      if (buttonIndex == 0) {
								      req().post("/items/" + mItem._id + "/bigframe", new PMRequestListener() {
                        				  public void onComplete(boolean success, Object data) {
                        					  if (success) {
                        						  ViewUtil.showToast(ItemDetailsActivity.this, R.string.item_upgraded);
                        					  }  	
                        				  }
								      });
							      } else if (buttonIndex == 1){
									  Intent intent = new Intent(ItemDetailsActivity.this, ProductListActivity.class);
									  intent.putExtra("item", mItem);
									  intent.putExtra("action", "upgrade");
									  startActivity(intent);
							      }
                        	  }
                          });
			} else if (cmd.equals("edit")) {
				editItem();
			} 
		}
	};
	
	/**
	 * Builds and shows a custom dialog whose two choice buttons and cancel button are tagged 0, 1
	 * and -1. Each button dismisses the dialog and then forwards the tap to listener, which reads
	 * the tag to tell the buttons apart. The dialog is returned already showing.
	 */
	AlertDialog showAlert(final String message, final String button0, final String button1, final OnClickListener listener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_text, null);
		
	    ((TextView) dialoglayout.findViewById(R.id.body)).setText(message);
	    
	    Button bt0 = (Button) dialoglayout.findViewById(R.id.button_0);
	    bt0.setTag(0);
	    bt0.setText(button0);
	    Button bt1 = (Button) dialoglayout.findViewById(R.id.button_1);
	    bt1.setTag(1);
	    bt1.setText(button1);
	    Button btCancel = (Button) dialoglayout.findViewById(R.id.button_cancel);
	    btCancel.setTag(-1);

	    alertDialogBuilder.setView(dialoglayout);
	    
	    final AlertDialog alertDialog = alertDialogBuilder.create();
	    alertDialog.show();
	        
	    // Dismissing before forwarding means that a listener which starts an activity does not
	    // leave the dialog open behind it.
	    OnClickListener dismissThenForward = new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				listener.onClick(v);
			}
	    };
	        
	    bt0.setOnClickListener(dismissThenForward);
	    bt1.setOnClickListener(dismissThenForward);
	    btCancel.setOnClickListener(dismissThenForward);
	    	
	    return alertDialog;
	}

	/**
	 * Sends plain text holding a link built from the item id plus the caption, through a chooser
	 * titled with share_using.
	 */
	void share() {
		
		Intent sendIntent = new Intent();
		sendIntent.setType("text/plain");
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, "#Pazarmobi http://shop.example/items/" + mItem.getId() + "\n" + mItem.caption);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Pazarmobi");
		startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.item_details);
        
        Intent i = getIntent();
        String scheme = i.getScheme();
        Log.i(PM.TAG, "scheme: " + scheme);
        // A custom-scheme or http link carries only the id, so the pushedFromStand and
        // enablePazarMap flags stay false. For example, the path /items/42 gives the segments
        // [items, 42] and the id "42".
        if (scheme != null && (scheme.equals("pazarmobi") || (scheme.equals("http")))) {
        	Uri uri = i.getData();
        	Log.i(PM.TAG, uri);
        	List<String> segments = uri.getPathSegments();
        	Log.i(PM.TAG, segments);
        	// the last path segment is the item id
        	mItem = new Item(segments.get(segments.size() - 1));
        } else {
        	mItem = i.getParcelableExtra("item");
        	mPushedFromStand = i.getBooleanExtra("pushedFromStand", false);
        	mEnablePazarMap = i.getBooleanExtra("enablePazarMap", false);
        }
        
        // Without an item, the method returns before any views are wired and before any request is
        // made.
        if (mItem == null) {
        	Log.e(PM.TAG, "item is null");
        	return;
        }
        
        // The header is drawn now from whatever the intent carried. loadItemDetails draws it again
        // once the full item arrives.
        renderHeader();
       
        mScrollView = (ExtendedScrollView) findViewById(R.id.scroll_view);
        
        mEditText = (EditText) findViewById(R.id.comment_input);
        // For a guest the field is not focusable, so a tap reaches the click listener and shows
        // the login alert instead of opening the keyboard.
        if (App.currentUser() == null) {
        	mEditText.setFocusable(false);
        	mEditText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					ViewUtil.showAlert(ItemDetailsActivity.this, R.string.warning, R.string.login_description);	
				}});
        } else {
	        // While the input has focus, the outer scroll view is locked. Losing focus hides the
	        // keyboard, and hideKeyboard unlocks scrolling again.
	        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (hasFocus) {
						mScrollView.setScrollingEnabled(false);
					} else {
	        			hideKeyboard();
					}
				}
	        });
	        mEditText.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// The keyboard's send action posts the text. The field stays disabled until
					// the postComment callback enables it again.
					if (actionId == EditorInfo.IME_ACTION_SEND) { 
						String text = v.getText().toString();
						postComment(text);
						// temporarily disable editText
						v.setEnabled(false);
						handled = true;
					}
					return handled ;
				}
	        });
	        mEditText.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View ed, int keycode, KeyEvent e) {
					boolean handled = false;
					// Enter posts the comment and disables the field until the
					// request returns.
					if (keycode == KeyEvent.KEYCODE_ENTER) {
						postComment(mEditText.getText().toString());
						mEditText.setEnabled(false);
						handled = true;
					}	
					return handled;
				}
			});
        }
                
        // An item opened by id alone may have no images yet. loadItemDetails fills the adapter
        // only in that case.
        mImageCarouselAdapter = new ImageCarouselAdapter(getSupportFragmentManager(), 
        		mItem.images, mItem.getImageUrl());
        
        final ViewPager viewPager = (ViewPager) findViewById(R.id.carousel_viewpager);
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        viewPager.setAdapter(mImageCarouselAdapter);
        
        pageIndicator = (PageIndicator) findViewById(R.id.carousel_pageindicator);
        pageIndicator.setViewPager(viewPager);        
        viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				// Going from idle to dragging makes the pager the touch target. Moving on to idle
				// or settling clears both the target and the drag flag.
				if (mPreviousState == ViewPager.SCROLL_STATE_IDLE) {
					if (state == ViewPager.SCROLL_STATE_DRAGGING) {
						mTouchTarget = viewPager;
					}
				} else if (state == ViewPager.SCROLL_STATE_IDLE || state == ViewPager.SCROLL_STATE_SETTLING) {
					mTouchTarget = null;

					if (mDragStarted) {
						mDragStarted = false;
					}
				}

				mPreviousState = state;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// A drag counts as started only once the offset passes 0.02 of a page while
				// dragging. For example, an offset of 0.01 does not start it and 0.05 does, so
				// small jitters do not capture touches.
				if (!mDragStarted && mPreviousState == ViewPager.SCROLL_STATE_DRAGGING && positionOffset > 0.02) {
					mDragStarted = true;
				}
			}

			@Override
			public void onPageSelected(final int position) {
				pageIndicator.setCurrentItem(position);
			}
			
			// Stored on the anonymous listener and starts as idle, so the first drag is detected.
			private int mPreviousState = ViewPager.SCROLL_STATE_IDLE;
        	
        });
        
        loadItemDetails();
    }
	
	/**
	 * Posts the comment body. Whatever the outcome, the callback enables the input again. On
	 * success it builds a Comment from the returned _id, the current user, the field's text and
	 * the current time, appends it to the thread, and clears the field.
	 */
	void postComment(String text) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("body", text);

		req().post("/items/" + mItem.getId() + "/comments", params, new PMRequestListener() {
			public void onComplete(boolean success, Object data) {
				mEditText.setEnabled(true);
				if (success) {
					// add new comment at bottom
					try {
						Comment c = new Comment();
						JSONObject jo = (JSONObject) data;
						c.id = jo.getInt("_id");
						c.user = App.currentUser();
						// The body is read back from the input, which stayed disabled while the
						// request ran.
						c.body = mEditText.getText().toString();
						c.date = DateTime.now();
						LinearLayout container = (LinearLayout) findViewById(R.id.comments_container);
						// This uses the same arguments render uses for comments. Passing this as
						// the listener lets the author delete the new comment.
						EntryView entry = new EntryView(ItemDetailsActivity.this, String.valueOf(c.id), c.user, c.date, c.body, -1, 0, true, 0, ItemDetailsActivity.this);
						container.addView(entry);
					} catch (JSONException je) {
						Log.e(PM.TAG, "error parsing comment: " + je.getMessage());
					}

					mEditText.setText("");
					mEditText.setEnabled(true);
				}
			}
		});
	}
	
	/**
	 * Unlocks the outer scroll view, then closes the soft keyboard by the input's window token.
	 */
	void hideKeyboard() {
		mScrollView.setScrollingEnabled(true);
		InputMethodManager imm = (InputMethodManager)getSystemService(
			    Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}
	
	/**
	 * Shows either the stand header or the market map, never both, and switches visibility on
	 * every call, so it can run again after a load or an edit.
	 */
	void renderHeader() {
		AQuery aq = new AQuery(this);
		if (mItem.stand != null) {
			 aq.id(R.id.pazar_map).gone();
			 aq.id(R.id.stand_header).visible();
		     aq.id(R.id.stand_image).image(mItem.stand.getImageUrl()).clicked(new OnClickListener() {
			    	@Override
					public void onClick(View view) {
			    		if (mPushedFromStand) {
			    			finish();
						} else {
					    	Intent i = new Intent(ItemDetailsActivity.this, ItemListActivity.class);
					    	i.putExtra("stand", mItem.stand);
					    	startActivity(i);
						}
					}});
		     
		     ((TextView) findViewById(R.id.stand_title)).setText(mItem.stand.name);
		     ((TextView) findViewById(R.id.stand_subtitle)).setText("shop.example/" + mItem.stand.alias);
		} else {
			 aq.id(R.id.stand_header).gone();
			 aq.id(R.id.pazar_map).visible();
			 PazarMapView pazarMap = (PazarMapView) findViewById(R.id.pazar_map);
			 // A pazarId above zero shows the map for that market. Otherwise the map stays hidden
			 // even without a stand.
			 if (mItem.pazarId > 0) {				
				 pazarMap.setPazarId(mItem.pazarId);
				 if (mEnablePazarMap) {
					 // The map click hands the chosen market id back as RESULT_OK and closes this
					 // screen. It is wired only when the caller asked for it.
					 pazarMap.setOnPazarClickListener(new PazarClickListener() {
						@Override
						public void onPazarClick(int pazarId) {
							Intent resultData = new Intent();
							resultData.putExtra("pazarId", pazarId);
							setResult(RESULT_OK, resultData);
							finish();
						}
					 });
				 }
			 } else {
				 pazarMap.setVisibility(View.GONE);
			 }
		}
	}
	
	/**
	 * Appends the caption entry, then the comments, to the container, and adds buttons to the
	 * button set. It only appends, so each call adds another caption entry and another set of
	 * buttons.
	 */
	void render() {
		if (mItem.stand != null) {
		     ((TextView) findViewById(R.id.stand_title)).setText(mItem.stand.name);
		     ((TextView) findViewById(R.id.stand_subtitle)).setText("shop.example/" + mItem.stand.alias);
		}
		
		mCaption = new EntryView(this, mItem.getId(), mItem.user, mItem.created, 
				mItem.caption, mItem.distance, mItem.price, false, mItem.numLikes, null);
		LinearLayout container = (LinearLayout) findViewById(R.id.comments_container);
		container.addView(mCaption);
		
		boolean ownItem = false;
		
		// The share button appears for every viewer, guests included.
		getButtonSet().addButton(0, 0, R.drawable.bt_share, 0, onCommand).setTag("share");

		if (App.currentUser() != null) {
			
			// show edit button for owner, report abuse button for others
			if (App.currentUser() != null && App.currentUser().getId().equals(mItem.user.getId())) {
				ownItem = true;	
			} else {
				ownItem = false;
			}
			
			// Other users' items get report and chat buttons. The owner instead gets the refresh,
			// edit and upgrade strip.
			if (!ownItem) {
				getButtonSet().addButton(0, 0, R.drawable.bt_report, 0, onCommand).setTag("flag");
				getButtonSet().addButton(0, 0, R.drawable.bt_chat, 0, onCommand).setTag("chat");
			} else {
				// owner actions: refresh, edit, upgrade
				AQuery aq = new AQuery(this);
				aq.find(R.id.item_actions).visible();
				aq.find(R.id.refresh_button).clicked(onCommand).tag("refresh");
				aq.find(R.id.edit_button).clicked(onCommand).tag("edit");
				// frameType 0 leaves the upgrade button active. Any other value relabels it as
				// bigframe_enabled on a faint translucent black background, with no click handler.
				if (mItem.frameType == 0) {
					aq.find(R.id.upgrade_button).clicked(onCommand).tag("upgrade");
				} else {
					aq.find(R.id.upgrade_button)
							.text(R.string.bigframe_enabled).backgroundColor(0x11000000);
				}
								
				// MainActivity may not be running, so the badge refresh is guarded.
				if (MainActivity.getInstance() != null) {
					MainActivity.getInstance().get(MainActivity.TAB_MY_ITEMS).invalidateBadge();
				} 
			}
			
			// check if item is liked
			boolean isLiked = DB.likes(this, App.currentUser().getId()).contains(mItem._id);
			// The icon reflects the cached likes set: bt_unlike if the item is already liked,
			// bt_like otherwise.
			mLikeButton = (ImageButton) getButtonSet().addButton(0, 0, isLiked ? R.drawable.bt_unlike : R.drawable.bt_like, 0, onCommand);
			mLikeButton.setTag("like");
			
		}
		
		if (mItem.comments != null) {
			for (Comment c : mItem.comments) {
				// A comment can be deleted when the viewer owns the item or wrote the comment.
				// Only then is this passed as its click listener.
				boolean deletable = ownItem || (App.currentUser() != null && App.currentUser().getId().equals(c.user.getId()));
				EntryView entry = new EntryView(this, String.valueOf(c.id), c.user, c.date, c.body, -1, 0, true, 0, deletable ? this : null);
				
				container.addView(entry);
			}
			// For the owner, the current comment count is stored as this item's badge in the local
			// database, and the my-items tab is told to refresh. The database is closed in finally
			// even if a step throws.
			if (ownItem) {
				DbHelper db = null;
				try {
					db = new DbHelper(this, App.currentUser().getId());
					db.setItemBadge(mItem._id, mItem.comments.length);
					if (MainActivity.getInstance() != null) {
						MainActivity.getInstance().get(MainActivity.TAB_MY_ITEMS).invalidateBadge();
					}
				} finally {
					if (db != null) db.close();
				}
			}
		}
		// A guest's field stays tappable for its login prompt; a logged-in user's is enabled only
		// on an item that allows comments.
		if (App.currentUser() == null) {
			mEditText.setHint(R.string.login_description);
		} else if (mItem.allowComments) {
			mEditText.setHint(R.string.add_comment);
			mEditText.setEnabled(true);
		} else {
			mEditText.setHint(R.string.comments_disabled);
			mEditText.setEnabled(false);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		final boolean dispatchEvent;
		if (mDragStarted && mTouchTarget != null) {
			dispatchEvent = mTouchTarget.onTouchEvent(ev);

			if (!dispatchEvent) {
				mTouchTarget = null;
			}
		} else {
			dispatchEvent = super.dispatchTouchEvent(ev);
		}
		return dispatchEvent;
	}
	
	/**
	 * Static, so it lasts for the whole process and is shared by every instance. An item is
	 * counted as a view only the first time it opens in a process: opening item 42 twice sends
	 * hit=1 and then hit=0.
	 */
	private static Set<String> sVisitedItems = new HashSet<String>();
	
	private void loadItemDetails() {
		String url = "/items/" + mItem.getId();
		// increase view count
		if (sVisitedItems.contains(mItem.getId())) {
			url = url + "?hit=0";
		} else {
			url = url + "?hit=1";
			sVisitedItems.add(mItem.getId());
		}
		req().get(url, new PMRequestListener() {
			public void onComplete(boolean success, Object data) {
				// If parsing fails, the error is logged and the item is rendered from whatever
				// fields it already had.
				if (success && data != JSONObject.NULL) {
					JSONObject jo = (JSONObject) data;
					try {
						mItem.readJSON(jo.getJSONObject("item"));
					} catch (JSONException e) {
						Log.e(PM.TAG, e.getMessage());
					}
					// Images are replaced only when the adapter has none, so a carousel built from
					// the parceled item is not reset.
					if (mImageCarouselAdapter.mImages == null || mImageCarouselAdapter.mImages.length == 0) {
						mImageCarouselAdapter.setImages(mItem.images);
						pageIndicator.setCurrentItem(0);
					}
					
					// An item opened by its id alone learns its stand or market only here.
					renderHeader();
					render();
				}
			}
		});
	}
	
	@Override
	public void onScrollChanged(ExtendedScrollView scrollView, int x, int y,
			int oldx, int oldy) {
	}

	@Override
	public void onClick(View v) {
		final EntryView commentView = (EntryView) v.getTag();
		ViewUtil.showConfirm(this, null, getString(R.string.confirm_delete_comment), 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						req().del("/items/" + mItem.getId() + "/comments/" + commentView.id, new PMRequestListener() {
							@Override
							public void onComplete(boolean success, Object data) {
								if (success) {
									ViewUtil.showToast(ItemDetailsActivity.this, R.string.comment_deleted);
									LinearLayout container = (LinearLayout) findViewById(R.id.comments_container);
									container.removeView(commentView);
								}
							}	
						});
					}
				}
			}
		);	
	}
	
	void reportAbuse() {
		Intent intent = new Intent(this, FlagActivity.class);
        intent.putExtra("item", mItem);
        startActivity(intent);
	}
	
	/**
	 * A guest gets a login toast. On success the item id is added to the cached likes set and the
	 * icon switches to unlike.
	 */
	void likeItem() {
		if (App.currentUser() == null) {
			ViewUtil.showToast(this, R.string.login_description);
			return;
		}
		req().post("/items/" + mItem.getId() + "/like", null, new PMRequestListener() {
			public void onComplete(boolean success, Object data) {
				if (success) {
					DB.likes(ItemDetailsActivity.this, App.currentUser().getId()).add(mItem.getId());
					mLikeButton.setImageResource(R.drawable.bt_unlike);
				}
			}});		
	}
	
	/**
	 * This mirrors likeItem. It has no guest check because render adds the like button only for
	 * logged-in users.
	 */
	void unlikeItem() {
		req().post("/items/" + mItem.getId() + "/unlike", null, new PMRequestListener() {
			public void onComplete(boolean success, Object data) {
				if (success) {
					DB.likes(ItemDetailsActivity.this, App.currentUser().getId()).remove(mItem.getId());	
					mLikeButton.setImageResource(R.drawable.bt_like);
				}
			}});		
	}
	
	void editItem() {
		Intent intent = new Intent(this, ItemEditActivity.class);
		intent.putExtra("item", mItem);
		// The request code is matched in onActivityResult to apply the edits.
		startActivityForResult(intent, ItemEditActivity.REQUEST_CODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		String newCaption = mItem.caption;
		Double newPrice = mItem.price;
		int newPazarId = mItem.pazarId;
		
		if (requestCode == ItemEditActivity.REQUEST_CODE && resultCode == RESULT_OK) {
			if (data != null) {
				mItem.caption = newCaption = data.getStringExtra("caption");
				mItem.price = newPrice = data.getDoubleExtra("price", 0.0);
				mItem.pazarId = newPazarId = data.getIntExtra("pazarId", newPazarId);
				mItem.stand = data.getParcelableExtra("stand");
			} else {
				Log.e(PM.TAG, "intent is null");
			}
			mCaption.setCaption(newCaption, newPrice);
			renderHeader();
 		}
	}
	
	/**
	 * Finds or creates a local conversation with the item's owner for this item id, closes the
	 * database, and opens the chat with that conversation.
	 */
	void startConversation() {
		DbHelper db = null;
		Conversation conv = null;
		try {
			db = new DbHelper(this, App.currentUser().getId());
			conv = db.getOrCreateConversation(mItem.user, mItem.getId());
		} finally {
			db.close();
		}
		
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("conversation", conv);
		startActivity(intent);
	}
}
