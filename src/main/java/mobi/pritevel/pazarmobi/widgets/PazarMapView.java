package mobi.pritevel.pazarmobi.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.data.Pazar;
import mobi.pritevel.pazarmobi.utils.Log;

/**
 * A breadcrumb bar of buttons, one per pazar from the root to the selected one. The buttons
 * overlap by PADDING_RIGHT so their backgrounds chain together.
 */
public class PazarMapView extends RelativeLayout implements View.OnClickListener {
    private int mPazarId = 0;
    private static int PADDING_LEFT;
    private static int PADDING_RIGHT;
    private static int MIN_WIDTH;
    private Context mContext;

    /**
     * Static, so the last measured width is shared by every instance.
     */
    private static int TOTAL_WIDTH;
    // set when setPazarId is called before the width is known,
    // the layout is then done in onSizeChanged
    private boolean needsLayout = false;

    public void setOnPazarClickListener(PazarClickListener listener) {
        mPazarClickListener = listener;
    }

    private PazarClickListener mPazarClickListener;

    public PazarMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        // initialize width values
        PADDING_LEFT = (int)getResources().getDimension(R.dimen.pazar_map_padding_left);
        PADDING_RIGHT = (int)getResources().getDimension(R.dimen.pazar_map_padding_right);
        MIN_WIDTH = (int)getResources().getDimension(R.dimen.pazar_map_min_width) +
                PADDING_LEFT + PADDING_RIGHT;

        setGravity(Gravity.LEFT);
        // The negative right padding lets the last button extend past the edge by PADDING_RIGHT.
        setPadding(0, 0, -PADDING_RIGHT, 0);
    }

    public int getPazarId() {
        return mPazarId;
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        if(xNew <= 0) return;

        // we need to add paddings to compare with calculated width
        // because widths are calculated w/o them
        int newWidth = xNew + PADDING_LEFT + PADDING_RIGHT;
        // A view still waiting for its layout does it even when another view has already stored
        // the same width.
        if(TOTAL_WIDTH != newWidth || needsLayout) {
            TOTAL_WIDTH = newWidth;
            Log.i(PM.TAG, "TOTAL_WIDTH=" + TOTAL_WIDTH);
            if(needsLayout) {
                setPazarId(mPazarId);
                needsLayout = false;
            }
        }
    }

    /**
     * Widths here leave out the overlap that setPazarId adds. For example, with MIN_WIDTH 100,
     * TOTAL_WIDTH 300 and two pazars measuring 100 and 150 (plus 10 extra on the last), the last
     * one is padded to 200.
     */
    private int[] getButtonWidths(ArrayList<Pazar> pazars) {

        int n = pazars.size();
        int totalWidth = 0;
        Button bt = new Button(mContext);
        bt.setTextSize(13f);
        int[] widths = new int[n];

        // firstly calculate width of elements by their contents
        // first element always gets MIN_WIDTH
        for(int i = 0; i < n; i++) {
            widths[i] = i == 0 ? MIN_WIDTH : (int)Math.max(MIN_WIDTH,
                    bt.getPaint().measureText(pazars.get(i).getName()) + PADDING_LEFT + PADDING_RIGHT);
            totalWidth += widths[i];
        }

        // last element gets extra padding
        if(n > 0)
            widths[n - 1] += PADDING_RIGHT;

        if(n == 1) {
            // only one element, so expand it to fill entire space
            widths[0] = TOTAL_WIDTH;
        }
        else if(n > 1 && totalWidth < TOTAL_WIDTH) {
            // we should pad last element to fill entire map width
            widths[n-1] += TOTAL_WIDTH - totalWidth;
        }
        else if(totalWidth > TOTAL_WIDTH) {
            // We reach here when there is a lot of pazars in map and total width exceeds view width
            int remaining = TOTAL_WIDTH - widths[n-1]; // width left beside the last element
            remaining -= (n-1) * MIN_WIDTH; // other elements at MIN_WIDTH
            // not enough space: shrink the last element and set the others to MIN_WIDTH
            if(remaining < 0) {
                widths[n-1] += remaining;
                for(int i = 0;i < n-1; i++) {
                    if(widths[i] > MIN_WIDTH) {
                        widths[i] = MIN_WIDTH;
                    }
                }
            }
            else {
                // give the remaining width to the elements nearest the end
                for(int i = n-2;i >= 0; i--) {
                    // Elements that are at least as wide as what remains get MIN_WIDTH plus the
                    // rest. Narrower ones keep their width and use up part of what remains.
                    int r = widths[i] - MIN_WIDTH;
                    if(r < remaining) {
                        remaining -= r;
                    }
                    else {
                        widths[i] = MIN_WIDTH + remaining;
                        remaining = 0;
                    }
                }
            }
        }

        return widths;
    }

    /**
     * Builds the list root first by following parent links. An id that is not in allPazars gives
     * an empty list and so no buttons.
     */
    private ArrayList<Pazar> getPazarMap() {
        SparseArray<Pazar> pazars = Pazar.allPazars;
        ArrayList<Pazar> map = new ArrayList<Pazar>();

        if(pazars == null || mPazarId == 0) {
            // no pazar selected, so show name from strings resources
            map.add(new Pazar(0, mContext.getString(R.string.default_pazar_title)));
        }
        else {
            Pazar p = pazars.get(mPazarId);
            if(p != null) {
                map.add(p);
                while(p.parent != null) {
                    p = p.parent;
                    map.add(0, p);
                }
            }
        }
        return map;
    }

    public void setPazarId(int pazarId) {
        mPazarId = pazarId;
        // Until the width is known the layout is put off, and onSizeChanged then repeats the call.
        if(TOTAL_WIDTH == 0) {
            needsLayout = true;
            return;
        }
        removeAllViews();
        ArrayList<Pazar> map = getPazarMap();
        int[] widths = getButtonWidths(map);

        for(int i = 0; i < map.size(); i++) {
            Button bt = new Button(mContext);
            // View ids start at 1 so that RIGHT_OF can refer to the previous button by id.
            int buttonId = i + 1;
            Pazar pazar = map.get(i);

            bt.setOnClickListener(this);
            bt.setTag(pazar.id);
            bt.setSingleLine(true);

            LayoutParams lp;
            bt.setId(buttonId);
            bt.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            bt.setTextSize(13f);
            bt.setTextColor(Color.WHITE);
            bt.setBackgroundResource(R.drawable.pazar_map_button);

            int buttonWidth = widths[i];
            int extraWidth = i > 0 ? PADDING_RIGHT : 0;

            lp = new LayoutParams(buttonWidth + extraWidth, LayoutParams.MATCH_PARENT);
            if (buttonId > 1) {
                lp.setMargins(-PADDING_RIGHT, 0, 0, 0);
                lp.addRule(RIGHT_OF, buttonId - 1);
            }
            bt.setLayoutParams(lp);
            if (pazar.id == 0) {
                bt.setPadding(PADDING_LEFT + PADDING_RIGHT, 0, 0, 0);
                if (map.size() == 1) {
                    bt.setText(pazar.getName());
                }
                bt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mini_icon_home, 0, 0, 0);
            } else {
                bt.setText(pazar.getName());
                if (pazar.id == pazarId) {
                    bt.setPadding(PADDING_LEFT + PADDING_RIGHT, 0, PADDING_RIGHT, 0);
                } else {
                    bt.setPadding(PADDING_LEFT + PADDING_RIGHT, 0, PADDING_RIGHT, 0);
                }
            }

            // Each button is added at index 0, so later buttons are drawn underneath earlier ones
            // where they overlap.
            addView(bt, 0);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while the view is disabled. The tag holds the pazar id, which is 0
        // for the default entry.
        if(!isEnabled()) return;
        if(mPazarClickListener != null) {
            int pazarId = (Integer)v.getTag();
            mPazarClickListener.onPazarClick(pazarId);
        }
    }

    public interface PazarClickListener {
        public void onPazarClick(int pazarId);
    }
}
