/*
 * Builds one entry row showing the author's alias, name and picture, a relative date, the body
 * text, and optionally a like count, distance, price and delete button. Tapping the header opens
 * the author's details. setCaption later changes the body and price, and it relies on aq, which
 * only the full constructor sets.
 */
package mobi.pritevel.pazarmobi.views.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;

import java.text.DecimalFormat;

import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.User;
import mobi.pritevel.pazarmobi.utils.DateUtil;
import mobi.pritevel.pazarmobi.views.user.UserDetailsActivity;

import org.joda.time.DateTime;

public class EntryView extends RelativeLayout {
	/**
	 * Kept so that a delete listener can tell which entry its tagged view belongs to.
	 */
	public String id;
	AQuery aq;
	
	public EntryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EntryView(Context context) {
		super(context);
	}

	public EntryView(
			final Activity context,
			String id,
			final User user,
			DateTime date,
			String text,
			double distance,
			double price,					 
			boolean divider,
			int numLikes,
			OnClickListener deleteListener) {

		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    inflater.inflate(R.layout.entry, this, true);
	    aq = new AQuery(this);
	    aq.id(R.id.user_alias).text(user.alias);
	    aq.id(R.id.user_name).text(user.name);
	    aq.id(R.id.user_picture).image(user.getImageUrl());
	    aq.id(R.id.date).text(DateUtil.relativeDate(getContext(), date));
	    aq.id(R.id.body).text(text);
	    // With zero likes the count view is left as the layout defines it.
	    if (numLikes > 0) {
	    	aq.id(R.id.numLikes).visible().text(String.valueOf(numLikes));
	    }
	    if (divider)
	    	this.setPadding(0, 1, 0, 0);
	    
	    // Any distance of -1 or less hides the field. A distance of 2.5 shows as "2.5 km", and 0
	    // shows as "0.0 km".
	    if (distance > -1)
	    	aq.id(R.id.distance).text(distance+" km");
	    else
	    	aq.id(R.id.distance).gone();
	    if (price > 0) {
	    	   // The pattern always gives two decimals. For example, 1234.5 becomes "1,234.50" and
	    	   // is kept as is, while 1500 becomes "1,500.00" and is cut to "1,500". The ",00"
	    	   // check covers locales that use a comma as the decimal sign. A price of zero or
	    	   // less hides the field.
	    	   DecimalFormat df = new DecimalFormat("###,###.00");
	    	   String priceText = df.format(price);
	    	   if (priceText.endsWith(".00") || priceText.endsWith(",00"))
	    		   priceText = priceText.substring(0, priceText.length() - 3);
	    	   aq.id(R.id.price).text(priceText).visible();
	    } else {
	    	aq.id(R.id.price).gone();
	    }
	    this.id = id;

	    aq.id(R.id.header).clicked(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(context, UserDetailsActivity.class);
				i.putExtra("user", user);
				context.startActivity(i);
			}
		});
	    if (deleteListener != null) {
	    	// The tag is this EntryView, so the listener can reach the entry and its id from the
	    	// clicked button.
	    	aq.id(R.id.delete).visible().tag(this).clicked(deleteListener);
	    }
	}

	/**
	 * Uses the same price formatting and hiding rules as the constructor.
	 */
	public void setCaption(String text, double price) {
	    if (price > 0) {
		   DecimalFormat df = new DecimalFormat("###,###.00");
	       String priceText = df.format(price);
	       if (priceText.endsWith(".00") || priceText.endsWith(",00"))
	    	   priceText = priceText.substring(0, priceText.length() - 3);
	       aq.id(R.id.price).text(priceText).visible();
	    } else {
	    	aq.id(R.id.price).gone();
	    }
		aq.id(R.id.body).text(text);
	}
}
