/*
 * onCreate picks a purpose from the extras and fills one headerless group from /products. A tap
 * runs the Play purchase for that product's sku. A paid purchase goes to reportPurchase, which
 * sends the sku, the token and the stand or item id, saves the returned user and finishes.
 * mStandId and mItem are set once in onCreate and read again when the purchase is reported.
 */
package mobi.pritevel.pazarmobi.views.profile;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.PlayBilling;
import com.androidquery.AQuery;

import java.util.HashMap;
import java.util.Map;

import mobi.pritevel.pazarmobi.App;
import mobi.pritevel.pazarmobi.BaseActivity;
import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Item;
import mobi.pritevel.pazarmobi.utils.Log;
import mobi.pritevel.pazarmobi.utils.MyAdapter;
import mobi.pritevel.pazarmobi.utils.PMRequestListener;
import mobi.pritevel.pazarmobi.utils.ViewUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the products that can be bought for the purpose the screen was started with and buys the
 * picked one through Google Play in-app billing. "standId" activates a stand, "item" with "action"
 * ("refresh" or "upgrade") pays for that item, anything else buys frames. A paid purchase is
 * reported to /purchases, which credits it; then the screen returns RESULT_OK.
 */
public class ProductListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * ProfileFragment starts this screen with this code.
	 */
	public static final int REQUEST_CODE = 1001;

	MyAdapter mAdapter;
	TextView mMessageBar;
	Item mItem;
	String mStandId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.default_list_view);
		setTitle(getString(R.string.purchase));

		mItem = getIntent().getParcelableExtra("item");
		mStandId = getIntent().getStringExtra("standId");
		// standId wins even when an item is passed. An item without "action" falls back to
		// "frames", as does no extra at all.
		String purpose = "frames";
		if (mStandId != null)
			purpose = "stand";
		else if (mItem != null && getIntent().getStringExtra("action") != null)
			purpose = getIntent().getStringExtra("action");

		mMessageBar = (TextView) findViewById(R.id.message_bar);
		mAdapter = new MyAdapter(this);
		ListView lv = (ListView) findViewById(R.id.list_view);
		lv.setDivider(new ColorDrawable(0xFFEEEEEE));
		lv.setDividerHeight(1);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(this);

		req().get("/products?for=" + purpose, new PMRequestListener() {
			@Override
			public void onComplete(boolean success, Object data) {
				// A group is added on every answer, failure included, so an empty list and a
				// message show instead of nothing.
				MyAdapter.ListItemGroup lig = new MyAdapter.ListItemGroup(null, R.layout.product_row);
				mAdapter.addGroup(lig);
				if (success) {
					try {
						// The answer must be {"products":[…]}. A bad entry ends the loop, but the
						// products added before it stay listed.
						JSONArray products = ((JSONObject) data).getJSONArray("products");
						for (int i = 0; i < products.length(); i++)
							lig.addItem(new MyAdapter.ListItem(new Product(products.getJSONObject(i))));
					} catch (JSONException e) {
						Log.e(PM.TAG, "error loading products: " + e.getMessage());
					}
				}
				mAdapter.notifyDataSetChanged();
				// The message shows when no product was loaded, whether the request failed or the
				// list was empty.
				setMessage(lig.getSize() == 0 ? getString(R.string.no_products) : null);
			}
		});
	}

	static class Product implements MyAdapter.ListAdapterBindable {
		public String sku, title, description, price;

		public Product(JSONObject obj) throws JSONException {
			// "_id" is the Play sku. A missing "_id" throws, which stops loading at this product.
			sku = obj.getString("_id");
			title = ViewUtil.getString(obj, "title");
			description = ViewUtil.getString(obj, "description");
			price = ViewUtil.getString(obj, "price");
		}

		@Override
		public void bindToView(int position, View v, ViewGroup parent, View.OnClickListener listener) {
			AQuery aq = new AQuery(v);
			aq.id(R.id.title).text(title);
			aq.id(R.id.description).text(description);
			aq.id(R.id.price).text(price);
		}
	}

	private void setMessage(String text) {
		if (text == null) {
			mMessageBar.setVisibility(View.GONE);
		} else {
			mMessageBar.setVisibility(View.VISIBLE);
			mMessageBar.setText(text);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		Object o = mAdapter.getItem(position);
		// Only item rows are ListItems; a header would be a String and is ignored.
		if (o instanceof MyAdapter.ListItem) {
			final Product product = (Product) ((MyAdapter.ListItem) o).getData();
			// Clears any earlier failure message before a new attempt.
			setMessage(null);
			PlayBilling.purchase(this, product.sku, new PlayBilling.Callback() {
				@Override
				public void onResult(boolean paid, String purchaseToken) {
					if (paid) {
						reportPurchase(product, purchaseToken);
					} else {
						// Nothing is credited; the list stays so another try can be made.
						setMessage(getString(R.string.purchase_failed));
						ViewUtil.showToast(ProductListActivity.this, R.string.purchase_failed);
					}
				}
			});
		}
	}

	private void reportPurchase(Product product, String purchaseToken) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sku", product.sku);
		params.put("purchaseToken", purchaseToken);
		// The same precedence as the purpose: a stand id wins over an item id. A frames purchase
		// sends only the sku and the token.
		if (mStandId != null)
			params.put("standId", mStandId);
		else if (mItem != null)
			params.put("itemId", mItem.getId());

		req().post("/purchases", params, new PMRequestListener() {
			@Override
			public void onComplete(boolean success, Object data) {
				if (success) {
					try {
						// The returned user's fields are read into the current user and stored. A
						// JSON error is only logged, and the screen still returns RESULT_OK
						// because the server accepted the purchase.
						App.currentUser().readJSON(((JSONObject) data).getJSONObject("user"));
						App.session.saveCurrentUser();
					} catch (JSONException e) {
						Log.e(PM.TAG, e.getMessage());
					}
					setResult(RESULT_OK);
					finish();
				} else {
					// Paid, but the server did not accept the report; the screen stays open
					// showing this message.
					setMessage(getString(R.string.purchase_not_credited));
				}
			}
		});
	}
}
