/*
 * Shows one Item as a tile: a RelativeLayout that inflates R.layout.item into itself. It holds the
 * item's image loaded with Picasso, an optional stand header, a stats overlay and a badge. setItem
 * fills and shows the tile, and reset hides and clears it for reuse. setStats and setBadge are
 * called separately.
 */
package mobi.pritevel.pazarmobi.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Item;
import mobi.pritevel.pazarmobi.utils.ViewUtil;

public class ItemView extends RelativeLayout{
    private ImageView image;
    private ImageView standHeader;
    private View overlay;
    private TextView mNumComments;
    private TextView mNumViews;
    private TextView mNumLikes;
    private View mBadge;

    /**
     * R.layout.item must contain all seven ids looked up here, since later methods use these
     * fields without null checks.
     */
    public ItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item, this, true);

        image = (ImageView)findViewById(R.id.image);
        standHeader = (ImageView)findViewById(R.id.stand_header);
        overlay = findViewById(R.id.overlay);
        mNumComments = (TextView)findViewById(R.id.num_comments);
        mNumViews = (TextView)findViewById(R.id.num_views);
        mNumLikes = (TextView)findViewById(R.id.num_likes);
        mBadge = findViewById(R.id.badge);
    }

    public void setItem(Item item, Bitmap cached,
                        boolean shouldDelay, boolean showStandHeaders, View.OnClickListener onClickListener) {
        setVisibility(VISIBLE);

        Picasso.with(getContext()).load(item.getImageUrl()).into(image);

        // The Item is stored as the image's tag, so the click listener can read the item back from
        // the clicked view.
        image.setTag(item);
        image.setOnClickListener(onClickListener);

        // The header shows only when requested and the item has a stand. INVISIBLE rather than
        // GONE keeps its space in the layout.
        boolean standVisible = showStandHeaders && item.stand != null;
        standHeader.setVisibility(standVisible ? View.VISIBLE : View.INVISIBLE);
        if(standVisible) {
            ViewUtil.fixBackgroundRepeat(standHeader);
        }
    }

    /**
     * Hides the tile and clears the image's tag, bitmap and listener; the stats overlay and badge
     * are left as they were.
     */
    public void reset() {
        this.setVisibility(View.GONE);
        image.setTag(null);
        image.setImageBitmap(null);
        image.setOnClickListener(null);
    }

    /**
     * A zero count is hidden but keeps its space, and its text is still set; for example, (5, 0,
     * 2) shows views 5 and comments 2, with likes invisible.
     */
    public void setStats(int numViews, int numLikes, int numComments) {
        overlay.setVisibility(VISIBLE);
        mNumComments.setVisibility(numComments > 0 ? VISIBLE : INVISIBLE);
        mNumComments.setText(String.valueOf(numComments));
        mNumViews.setVisibility(numViews > 0 ? VISIBLE : INVISIBLE);
        mNumViews.setText(String.valueOf(numViews));
        mNumLikes.setVisibility(numLikes > 0 ? VISIBLE : INVISIBLE);
        mNumLikes.setText(String.valueOf(numLikes));
    }

    public void setBadge(int reason) {
        // Any reason above 0 shows the badge; zero or a negative value removes it from the layout.
        mBadge.setVisibility(reason > 0 ? VISIBLE : GONE);
    }
}
